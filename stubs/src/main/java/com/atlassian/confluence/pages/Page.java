/* Stand-in for Confluence's Page (the host; not rebuilt): a title and its page permissions. */
package com.atlassian.confluence.pages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.spaces.Space;

public class Page {
	private final Space fSpace;
	private final String fTitle;
	private final Map<String, ContentPermissionSet> fPermissionSets = new ConcurrentHashMap<>();

	public Page(Space space, String title) {
		fSpace = space;
		fTitle = title;
	}

	public Space getSpace() {
		return fSpace;
	}

	public String getTitle() {
		return fTitle;
	}

	public ContentPermissionSet getContentPermissionSet(String type) {
		return fPermissionSets.get(type);
	}

	public void addPermission(ContentPermission permission) {
		fPermissionSets.computeIfAbsent(permission.getType(), type -> new ContentPermissionSet()).addContentPermission(permission);
	}

	/** Drops every page permission of the group. */
	public void removeGroupPermissions(String groupName) {
		for (ContentPermissionSet set : fPermissionSets.values()) {
			for (ContentPermission p : set) {
				if (groupName.equalsIgnoreCase(p.getGroupName())) {
					set.removeContentPermission(p);
				}
			}
		}
	}
}
