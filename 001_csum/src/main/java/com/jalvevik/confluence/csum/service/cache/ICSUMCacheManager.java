/*
 * Declares the cache service: setup and full flush, one cached config snapshot, group names per
 * space and delegated groups per user, each with invalidation and with paged reads that take a
 * maximum count, an offset and a filter.
 */
package com.jalvevik.confluence.csum.service.cache;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.Serializable;

/**
 * Because this extends Serializable, every implementing class is serializable by type.
 */
public interface ICSUMCacheManager extends Serializable {
    public void initCachesIfRequired();
	
	public void flushAll();

	public ICSUMCachedConfig getCachedConfig();
	public void invalidateCachedConfig();

	public int getCacheEntryGroupMaximum();
	public void invalidateAllSpaceGroups();
	public void invalidateSpaceGroups(Space space);
	public String[] getCachedSpaceGroups(Space space);
	public String[] getPagedSpaceGroups(Space space, int maxGroupRetrieval, int offset, String filter);

	public void invalidateDlgGroupsForAllUsers();
	public void invalidateDlgGroupsForUser(ConfluenceUser user);
	public String[] getDlgGroupsForUser(ConfluenceUser user, String filter);
	public String[] getPagedDlgGroupsForUser(ConfluenceUser user, int maxGroupRetrieval, int offset, String filter);
}
