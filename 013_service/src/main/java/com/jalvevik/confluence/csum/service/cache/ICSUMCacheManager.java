package com.jalvevik.confluence.csum.service.cache;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.Serializable;

/**
 * Offers methods to access and maintain the caches for the CSUM.
 * <p>
 * The caches use a String[] representation for groups.
 */
public interface ICSUMCacheManager extends Serializable
{
	void initCachesIfRequired();

	void flushAll();

	ICSUMCachedConfig getCachedConfig();

    void invalidateCachedConfig();

    int getCacheEntryGroupMaximum();

    // SPACE ONLY
    String[] getCachedSpaceGroups(Space spaceObject);

    /**
     * Returns one page of the space's groups as Strings, selected by offset and limit after the
     * search text is applied.
     */
    String[] getPagedSpaceGroups( final Space spaceObject, int iOffset, int iLimit, String vsSearchText );

    void invalidateAllSpaceGroups();

    void invalidateSpaceGroups( Space spaceObject );

    // DLG ONLY
    String[] getDlgGroupsForUser(ConfluenceUser user);

    String[] getPagedDlgGroupsForUser(ConfluenceUser user, int start, int limit);

    /**
     * Counts every DLG group of the user, unlike the filtered count below.
     */
    int getTotalDlgGroupCountForUser(ConfluenceUser user);

    /**
     * Counts only the DLG groups that match the filter.
     */
    int getFilteredDlgGroupCountForUser(ConfluenceUser user, String filter);

    void invalidateDlgGroupsForAllUsers();

    void invalidateDlgGroupsForUser(ConfluenceUser user);
}

// eof
