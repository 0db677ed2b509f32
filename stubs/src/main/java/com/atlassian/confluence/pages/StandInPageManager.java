/* Stand-in for Confluence's page and content-permission managers (the host; not rebuilt), over the stand-in's store. */
package com.atlassian.confluence.pages;

import java.util.List;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.spaces.Space;

import standin.Store;

public class StandInPageManager implements PageManager, ContentPermissionManager {
	private final Store fStore;

	public StandInPageManager(Store store) {
		fStore = store;
	}

	/**
	 * currentOnly is ignored here, so every stored page of the space comes back, whereas
	 * Confluence returns only current pages when it is true.
	 */
	@Override
	public List<Page> getPages(Space space, boolean currentOnly) {
		return fStore.getPages(space);
	}

	@Override
	public Page getPage(String spaceKey, String title) {
		Space space = fStore.getSpace(spaceKey);
		return space == null ? null : fStore.getPages(space).stream().filter(p -> p.getTitle().equals(title)).findFirst().orElse(null);
	}

	@Override
	public void removeContentPermission(ContentPermission permission) {
		if (permission.getOwningSet() != null) {
			permission.getOwningSet().removeContentPermission(permission);
		}
	}

	@Override
	public void removeAllGroupPermissions(String groupName) {
		fStore.getSpaces().forEach(space -> fStore.getPages(space).forEach(page -> page.removeGroupPermissions(groupName)));
	}
}
