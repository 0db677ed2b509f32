/* Stand-in for Confluence's ContentPermission (the host; not rebuilt). */
package com.atlassian.confluence.security;

public class ContentPermission {
	private final String fType;
	private final String fGroupName;
	private ContentPermissionSet fOwningSet;

	private ContentPermission(String type, String groupName) {
		fType = type;
		fGroupName = groupName;
	}

	public static ContentPermission createGroupPermission(String type, String groupName) {
		return new ContentPermission(type, groupName);
	}

	public String getType() {
		return fType;
	}

	public String getGroupName() {
		return fGroupName;
	}

	public boolean isGroupPermission() {
		return fGroupName != null;
	}

	public ContentPermissionSet getOwningSet() {
		return fOwningSet;
	}

	void setOwningSet(ContentPermissionSet set) {
		fOwningSet = set;
	}
}
