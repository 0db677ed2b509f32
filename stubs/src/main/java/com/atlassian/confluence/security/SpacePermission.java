/* Stand-in for Confluence's SpacePermission (the host; not rebuilt). */
package com.atlassian.confluence.security;

import java.util.Date;
import java.util.Objects;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

public class SpacePermission {
	private final String fType;
	private Space fSpace;
	private final String fGroup;
	private final String fUserName;

	public SpacePermission(String type, Space space, String group) {
		this(type, space, group, null);
	}

	private SpacePermission(String type, Space space, String group, String userName) {
		fType = type;
		fSpace = space;
		fGroup = group;
		fUserName = userName;
	}

	public static SpacePermission createGroupSpacePermission(String type, Space space, String group) {
		return new SpacePermission(type, space, group);
	}

	public static SpacePermission createUserSpacePermission(String type, Space space, User user) {
		return new SpacePermission(type, space, null, user.getName());
	}

	public String getType() {
		return fType;
	}

	public Space getSpace() {
		return fSpace;
	}

	public void setSpace(Space space) {
		fSpace = space;
	}

	public String getGroup() {
		return fGroup;
	}

	public String getUserName() {
		return fUserName;
	}

	public boolean isGroupPermission() {
		return fGroup != null;
	}

	/**
	 * These four setters ignore their argument, so no creator, modifier or dates are kept, unlike
	 * the host's class, which stores them.
	 */
	public void setCreator(User user) {
	}

	public void setLastModifier(User user) {
	}

	public void setCreationDate(Date date) {
	}

	public void setLastModificationDate(Date date) {
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SpacePermission)) {
			return false;
		}
		SpacePermission p = (SpacePermission) o;
		return fType.equals(p.fType) && fSpace == p.fSpace && Objects.equals(fGroup == null ? null : fGroup.toLowerCase(),
				p.fGroup == null ? null : p.fGroup.toLowerCase()) && Objects.equals(fUserName, p.fUserName);
	}

	@Override
	public String toString() {
		return fType + "@" + fSpace + ":" + (fGroup != null ? fGroup : fUserName);
	}
}
