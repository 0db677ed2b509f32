/*
 * Declares the plugin's cache operations: reading and refreshing the configuration, listing,
 * paging, replacing and deleting the groups cached for each space, and listing, paging and
 * counting the delegated-group entries cached for a user. Paged reads take a row limit, an offset
 * and an optional substring search term.
 */
package com.jalvevik.confluence.csum.service.cache;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;

import java.io.Serializable;
import java.util.Collection;

public interface ICSUMCacheManager extends Serializable {

    int getCacheEntryGroupMaximum();

    /**
     * Clean up the space group and configuration caches
     */
    void flushAll();

    ICachedConfig getCachedConfig();

    /**
     * Returns the configuration as it stands after the refresh.
     */
    ICachedConfig updateCachedConfig(CSUMConfigEntity config);

    String[] getSpaceGroups(Space space);

    String[] getPagedSpaceGroups(Space space, int maxGroupRetrieval, int offset, String searchVal);

    void deleteSpaceGroups(Space space);

    void setSpaceGroups(Space aSpace, String[] updatedGroups);

    Collection<ICachedSpaceGroups> getAllSpaceGroups();

    void deleteAllSpaceGroups();

    void deleteSpaceGroup(Space aSpace, String groupName);

    String getBlocklistGroups();

    String getGroupFilter();

    boolean getGroupFilterBehavior();

    void deleteAuthUsers();

    /**
     * The user argument may play no part in which keys are returned.
     */
    Collection<String> getAuthUserCacheKeys(ConfluenceUser user);

    String[] getDlgGroupsForUser(ConfluenceUser user);

    String[] getPagedDlgGroupsForUser(ConfluenceUser user, int maxRows, int offset, String searchVal);

    int getTotalGroupCount(ConfluenceUser user);

    int getFilteredGroupCount(ConfluenceUser user, String searchVal);

}
