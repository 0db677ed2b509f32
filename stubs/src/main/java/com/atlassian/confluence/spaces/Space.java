/* Stand-in for Confluence's Space (the host; not rebuilt). */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.security.SpacePermission;

import java.io.Serializable;

public class Space implements Serializable {
	private final String fKey;
	private final String fName;
	private final SpaceType fType;

	public Space(String key, String name, SpaceType type) {
		fKey = key;
		fName = name;
		fType = type;
	}

	public String getKey() {
		return fKey;
	}

	public String getLowerKey() {
		return fKey.toLowerCase();
	}

	public String getName() {
		return fName;
	}

	public SpaceType getSpaceType() {
		return fType;
	}

	public boolean isPersonal() {
		return fType == SpaceType.PERSONAL;
	}

	/** Ties the permission to the space; the permission manager saves it into the store. */
	public void addPermission(SpacePermission permission) {
		permission.setSpace(this);
	}

	@Override
	public String toString() {
		return fKey;
	}
}
