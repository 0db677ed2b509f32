/* Stand-in for Confluence's ContentPermissionSet (the host; not rebuilt): the permissions of one type on a page. */
package com.atlassian.confluence.security;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentPermissionSet implements Iterable<ContentPermission> {
	private final List<ContentPermission> fPermissions = new CopyOnWriteArrayList<>();

	public void addContentPermission(ContentPermission permission) {
		permission.setOwningSet(this);
		fPermissions.add(permission);
	}

	public void removeContentPermission(ContentPermission permission) {
		fPermissions.remove(permission);
	}

	@Override
	public Iterator<ContentPermission> iterator() {
		return fPermissions.iterator();
	}
}
