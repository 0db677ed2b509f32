/* Stand-in for Confluence's SpacesQuery (the host; not rebuilt). */
package com.atlassian.confluence.spaces;

import com.atlassian.user.User;

public final class SpacesQuery {
	private final User fUser;
	private final String fPermission;
	private final SpaceType fType;

	private SpacesQuery(Builder builder) {
		fUser = builder.fUser;
		fPermission = builder.fPermission;
		fType = builder.fType;
	}

	public static Builder newQuery() {
		return new Builder();
	}

	public User getUser() {
		return fUser;
	}

	public String getPermission() {
		return fPermission;
	}

	public SpaceType getSpaceType() {
		return fType;
	}

	public static final class Builder {
		private User fUser;
		private String fPermission;
		private SpaceType fType;

		public Builder forUser(User user) {
			fUser = user;
			return this;
		}

		public Builder withPermission(String permission) {
			fPermission = permission;
			return this;
		}

		public Builder withSpaceType(SpaceType type) {
			fType = type;
			return this;
		}

		public SpacesQuery build() {
			return new SpacesQuery(this);
		}
	}
}
