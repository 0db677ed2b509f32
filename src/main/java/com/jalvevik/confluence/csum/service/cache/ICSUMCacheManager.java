/*
 * Lists the operations of a cache manager: a configuration snapshot, the group names for each
 * space, the delegated groups for each user and an encryption status. Each cached area has readers
 * plus invalidate methods that drop one entry or all of them. The paged readers take a limit, an
 * offset and a search term. The interface extends Serializable, so implementations must be
 * serializable as well.
 */
package com.jalvevik.confluence.csum.service.cache;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.Serializable;

public interface ICSUMCacheManager extends Serializable {

	void initCachesIfRequired();

	void flushAll();

	// **** CSUMCachedConfig Cache Methods ****

	ICSUMCachedConfig getCachedConfig();

	void invalidateCachedConfig();

	// **** SpaceGroups Cache Methods ****
	int getCacheEntryGroupMaximum();

	String[] getCachedSpaceGroups(final Space space);

	String[] getPagedSpaceGroups(final Space space, final int limit, final int offset, final String searchTerm);

	void invalidateAllSpaceGroups();

	void invalidateSpaceGroups(final Space space);

	// **** DlgGrpUsers Cache Methods ****

	String[] getDlgGroupsForUser(final ConfluenceUser user, final String searchTerm);

	String[] getDlgGroupNamesForUser(final ConfluenceUser user, final String searchTerm);

	String[] getPagedDlgGroupNamesForUser(final ConfluenceUser user, final int limit, final int offset, final String searchTerm);

	String[] getPagedDlgGroupsForUser(final ConfluenceUser user, final int limit, final int offset, final String searchTerm);

	void invalidateDlgGroupsForAllUsers();

	void invalidateDlgGroupsForUser(final ConfluenceUser user);

	// **** CachedEncryptionStatus Cache Methods ****

	public ICSUMCachedEncryptionStatus getCachedEncryptionStatus();

	public void invalidateCachedEncryptionStatus();

}
