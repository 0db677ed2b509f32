/*
 * Loads, for one space key, the directory groups treated as that space's groups. The group prefix
 * and suffix patterns come from the cached config with SPACEKEY replaced by the key, and they
 * drive a user directory search read page by page. A found group is kept only if its name is under
 * 255 characters, it ends with the suffix when one is set, and it holds VIEWSPACE on the space
 * unless the config turns the permission check off. Matches stop at the configured maximum and are
 * wrapped in CSUMCachedSpaceGroups.
 */
package com.jalvevik.confluence.csum.service.loader;

import com.atlassian.cache.CacheLoader;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.search.query.GroupNameTermQuery;
import com.atlassian.user.search.query.Query;
import com.atlassian.user.search.query.TwoTermBooleanQuery;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.service.cache.CSUMCachedSpaceGroups;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedSpaceGroups;

import io.atlassian.fugue.Pair;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache loader for space groups
 */
public class CSUMSpaceGroupCacheLoader implements CacheLoader<String, ICSUMCachedSpaceGroups> {

    private static final Logger LOG = LoggerFactory.getLogger(CSUMSpaceGroupCacheLoader.class);
    private static final String VIEW_SPACE = "VIEWSPACE";
    private static final String SYS_VAR_GROUP_MAX = "csum.cache.group.max";
    private static final int GROUP_NAME_SIZE_LIMIT =255;

    /**
     * All dependencies are static and set by the constructor, so every instance uses the ones from
     * the latest construction.
     */
    private static ICSUMActiveObjectService fCao;
    private static ICSUMCacheManager fCacheManager;
    private static UserAccessor fUserAccessor;
    private static SpacePermissionManager fPermissionManager;
    private static SpaceManager fSpaceManager;

    /**
     * Upper bound on groups kept per space entry; the warning below names the csum.cache.group.max
     * system property for raising it.
     */
    private static int fMaxGroupsPerCacheEntry;

    public CSUMSpaceGroupCacheLoader(ICSUMActiveObjectService activeObjectService, ICSUMCacheManager cacheManager, int maxGroupsPerCacheEntry,
                                     UserAccessor userAccessor, SpaceManager spaceManager, SpacePermissionManager permissionManager) {
        fCao = activeObjectService;
        fCacheManager = cacheManager;
        fUserAccessor = userAccessor;
        fMaxGroupsPerCacheEntry = maxGroupsPerCacheEntry;
        fSpaceManager = spaceManager;
        fPermissionManager = permissionManager;
    }

    @Override
    public ICSUMCachedSpaceGroups load(@Nonnull String spaceKey) {
        LOG.debug("spaceGroupCacheLoader, loading [" + spaceKey + "] groups");
        long tStart = System.currentTimeMillis();
        // May be null, in which case nothing is logged and null goes back to the cache.
        ICSUMCachedSpaceGroups cachedSpaceGroupBean = getSpaceGroupsFor(spaceKey);
        if(cachedSpaceGroupBean!=null) {
            int len = cachedSpaceGroupBean.getSpaceGroups().length;
            long tDiff = System.currentTimeMillis() - tStart;
            LOG.debug("spaceGroupCacheLoader, loaded [" + len + "] groups for space [" + spaceKey + "] in " + tDiff + "ms");
        }
        return cachedSpaceGroupBean;
    }


    private ICSUMCachedSpaceGroups getSpaceGroupsFor(String spaceKey) {
        CSUMCachedSpaceGroups result = null;
        // Without a cached config no search runs and null is returned.
        ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
        if(cachedConfig!=null) {
            String prefixUC = cachedConfig.getGroupPrefixPattern();
            String suffixUC = cachedConfig.getGroupSuffixPattern();
            // Each pattern is trimmed, SPACEKEY is replaced with the key as given, then the result
            // is lowercased: pattern ' SPACEKEY-' with key DEV becomes 'dev-'. A null pattern
            // stays null and drops out of the query.
            String prefix = prefixUC != null ? prefixUC.trim().replace("SPACEKEY", spaceKey).toLowerCase() : null;
            String suffix = suffixUC != null ? suffixUC.trim().replace("SPACEKEY", spaceKey).toLowerCase() : null;
            LOG.debug("Looking for groups: [prefix=" + prefix + ", suffix=" + suffix + ", spaceKey=" + spaceKey + "]");

            Pair<List<Group>, Boolean> matches = new Pair<>(Collections.<Group>emptyList(), false);
            try {
                matches = performSpaceGroupSearch(prefix, suffix, fMaxGroupsPerCacheEntry, spaceKey);
                // The right side of the pair is true when the page loop stopped on the limit or on
                // a null group or name.
                if (Boolean.TRUE.equals(matches.right())) {
                    LOG.warn("Reached groups per space cache limit (" + fMaxGroupsPerCacheEntry + "), consider using system property to increase: " + SYS_VAR_GROUP_MAX);
                }
                LOG.debug("Found " + matches.left().size() + " SpaceGroups for space " + spaceKey);
            } catch (EntityException e) {
                LOG.error("Exception during retrieval of space groups. Error: ", e);
                // A directory failure returns null instead of an empty group list.
                return null;
            } catch (IllegalArgumentException e){
                // When the query cannot be built, matches keeps its empty default and an empty
                // group list is cached for the space.
                LOG.error("Exception during retrieval of space groups as no CSUM Prefix or Suffix has been set in your CSUM configuration and current space key is null. Error: ", e);            }

            result = new CSUMCachedSpaceGroups(spaceKey, matches.left());
        }
        return result;
    }

    private Pair<List<Group>, Boolean> performSpaceGroupSearch(String prefix, String suffix, int max, String spaceKey) throws EntityException {
        Query<Group> query = buildSpaceGroupQuery(prefix, suffix, spaceKey);

        SearchResult<Group> searchResult = fUserAccessor.findGroups(query);
        List<Group> matches = new ArrayList<Group>();
        boolean maxReached = false;

        Pager<Group> visibleGroups = searchResult.pager();
        boolean exitLoop;
        do {
            List<Group> currentPage = visibleGroups.getCurrentPage();

            for (Group group : currentPage) {
                // Checked before each group: reaching the maximum, or meeting a null group or
                // name, sets maxReached and abandons the rest of the current page.
                if(matches.size() >= max || group==null || group.getName()==null) {
                    maxReached=true;
                    break;
                }

                if(group.getName().length()<GROUP_NAME_SIZE_LIMIT) {
                    // The config is read again for each group, so the current ignore-permission
                    // flag is used.
                    ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
                    boolean isPermCheckIgnored = (cachedConfig!=null && cachedConfig.isIgnorePermissionCheck());
                    if(isPermCheckIgnored) {
                        // The suffix is rechecked case-insensitively; with no suffix every group
                        // the query returned is accepted.
                        if(suffix==null||(group.getName().toLowerCase().endsWith(suffix.toLowerCase()))) {
                            matches.add(group);
                        }
                    }else {
                        checkGroupViewPermission(suffix, spaceKey, matches, group);
                    }
                }else{
                    LOG.debug("Group ["+group.getName()+"] length ["+group.getName().length()+"] is greater than the Confluence limit of [" + GROUP_NAME_SIZE_LIMIT + "]" +
                            " Group will not be added to the cache");
                }

            }
            // Stops after the last page or once exactly max groups are held; with max 2 and pages
            // of 5, the loop ends after the first page that brings the count to 2. A break on a
            // null group does not by itself end paging.
            exitLoop = visibleGroups.onLastPage() || matches.size() == max;
            if (!exitLoop) {
                visibleGroups.nextPage();
            }
        } while (!exitLoop);

        return new Pair<List<Group>, Boolean>(matches, maxReached);
    }

    /**
     * Both patterns give a starts_with AND ends_with query, one gives a single term, and with
     * neither the search is for names starting with the space key and a hyphen, so DEV gives
     * 'DEV-'.
     */
    private Query<Group> buildSpaceGroupQuery(String prefix, String suffix, String spaceKey) {
        Query<Group> query;

        if (prefix != null && suffix != null) {
            GroupNameTermQuery prefixQuery = new GroupNameTermQuery(prefix, "starts_with");
            GroupNameTermQuery suffixQuery = new GroupNameTermQuery(suffix, "ends_with");
            query = new TwoTermBooleanQuery(prefixQuery, suffixQuery);
        } else if (prefix != null) {
            query = new GroupNameTermQuery(prefix, "starts_with");
        } else if (suffix != null) {
            query = new GroupNameTermQuery(suffix, "ends_with");
        } else {
            if (spaceKey != null) {
                query = new GroupNameTermQuery(spaceKey +"-", "starts_with");
                LOG.debug("No prefix or suffix set in CSUM config... finding existing groups with prefix as current spaceKey. Current spaceKey:  " + spaceKey);
            } else {
                // Caught in getSpaceGroupsFor, where it leads to an empty result.
                throw new IllegalArgumentException("At least one of either current spaceKey, prefix or suffix should not be null");
            }
        }
        return query;
    }

    private void checkGroupViewPermission(String suffix, String spaceKey, List<Group> matches, Group group) {
        // Groups whose lowercased name does not end with the lowercased suffix are skipped before
        // the permission lookup.
        if(suffix!=null&&!group.getName().toLowerCase().endsWith(suffix.toLowerCase())) return;
        
        // Adds the group only if it holds VIEWSPACE on the space fetched by key.
        if(fPermissionManager.groupHasPermission(VIEW_SPACE, fSpaceManager.getSpace(spaceKey),group.getName())) {
            matches.add(group);
        }
    }

}
