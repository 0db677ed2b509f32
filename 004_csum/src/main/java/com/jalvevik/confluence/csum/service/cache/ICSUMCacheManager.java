/*
 * Contract for caching CSUM configuration, per-space group names and per-user delegated-group
 * entries, with paging, search and counting over the cached arrays. It extends Serializable, so
 * implementations must be serializable too.
 */
package com.jalvevik.confluence.csum.service.cache;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;

import java.io.Serializable;
import java.util.Collection;

public interface ICSUMCacheManager extends Serializable {
    public abstract int getCacheEntryGroupMaximum();
    public abstract void flushAll();
    public abstract ICachedConfig getCachedConfig();
    public ICachedConfig updateCachedConfig(CSUMConfigEntity config);
    public abstract String[] getSpaceGroups(Space aSpace);
    public abstract String[] getPagedSpaceGroups(Space aSpace, int maxRows, int offset, String searchVal);
    public abstract void deleteSpaceGroups(Space aSpace);
    public abstract void setSpaceGroups(Space aSpace, String[] updatedGroups);
    public abstract Collection<ICachedSpaceGroups> getAllSpaceGroups();
    public abstract void deleteAllSpaceGroups();
    public abstract void deleteSpaceGroup(Space aSpace, String groupName);
    String getGroupFilter();
    boolean getGroupFilterBehavior();
    void deleteAuthUsers();
    Collection<String> getAuthUserCacheKeys(ConfluenceUser aUser);
    String[] getDlgGroupsForUser(ConfluenceUser aUser);
    /**
     * Pages a user's delegated-group entries after optional substring filtering with searchVal;
     * getFilteredGroupCount gives the matching total.
     */
    public String[] getPagedDlgGroupsForUser(ConfluenceUser aUser, int pageSize, int offset, String searchVal);
    public int getTotalGroupCount(ConfluenceUser aUser);
    public int getFilteredGroupCount(ConfluenceUser aUser, String searchVal);
}
