/*
 * Keeps three cluster-replicated caches in front of the plugin's active-object store and the user
 * directory: the plugin configuration, the groups linked to each lower-case space key, and
 * serialized delegated-group entries for each user key string. Each cache has an inner loader, so
 * reading a missing key builds the value on demand. The space loader first reads the configuration
 * cache, builds a group-name query from the configured prefix and suffix, then pages through
 * directory results and keeps the groups that pass a suffix check and, unless disabled in config,
 * a VIEWSPACE check. The caches live in static fields that every constructor call reassigns, so
 * all instances share whichever caches were obtained last. Paged and filtered reads slice the
 * cached arrays in memory.
 */
package com.jalvevik.confluence.csum.service.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.fugue.Pair;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.search.query.GroupNameTermQuery;
import com.atlassian.user.search.query.Query;
import com.atlassian.user.search.query.TwoTermBooleanQuery;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;
import com.jalvevik.confluence.csum.ao.CSUMDelegatedGroupEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.util.DlgEntryXmlStrConv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component implementing the cache contract; every operation goes through the static
 * caches, while the final fields hold the injected services and the per-space group limit read
 * once at construction.
 */
@Component
public class DefaultCSUMCacheManagerImpl implements ICSUMCacheManager {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultCSUMCacheManagerImpl.class);
    /**
     * The first two amounts are hours counted from the last access; the third is minutes counted
     * from the write, so a user's entry is rebuilt on the next read once five minutes have passed
     * since it was loaded, however often it is read.
     */
    private static final int CONFIG_CACHE_DEFAULT_EXPIRY = 24;
    private static final int SPACE_CACHE_DEFAULT_EXPIRY = 12;
    private static final int AUTH_CACHE_DEFAULT_EXPIRY = 5;
    /**
     * Default cap on groups kept in one space entry, also used as the entry cap of the space and
     * auth caches.
     */
    private static final int SYS_VAR_GROUP_MAX_DEFAULT = 1000;
    private static final String CACHE_EXTENSION_STRING = ".cache";
    /**
     * Looked up both as an environment variable and as a system property.
     */
    private static final String SYS_VAR_GROUP_MAX = "csum.cache.group.max";
    private static final String VIEW_SPACE = "VIEWSPACE";
    /**
     * Static, so every instance shares these and each construction replaces them.
     */
    private static Cache<String, ICachedConfig> configCache;
    private static Cache<String, ICachedSpaceGroups> spaceGroupCache;
    private static Cache<String, String[]> authUserCache;
    private final int fMaxGroupsPerCacheEntry;
    private final ICSUMActiveObjectService fCao;
    private final UserAccessor fUserAccessor;
    private final SpacePermissionManager fPermissionManager;
    private final SpaceManager fSpaceManager;

    @Autowired
    public DefaultCSUMCacheManagerImpl(ICSUMActiveObjectService aos, @ComponentImport CacheManager cacheManager,
                                       @ComponentImport UserAccessor userAccessor,
                                       SpacePermissionManager spacePermissionManager,
                                       @ComponentImport SpaceManager spaceManager) {
        fCao = aos;
        fUserAccessor = userAccessor;
        // The field still holds 0 here, so the getter skips its early return and reads the
        // environment or system property.
        fMaxGroupsPerCacheEntry = getCacheEntryGroupMaximum();
        fPermissionManager = spacePermissionManager;
        fSpaceManager = spaceManager;
        // The loader ignores its key, so any key string loads the same configuration, and
        // maxEntries(1) keeps at most one such entry.
        configCache =
                cacheManager.getCache(CSUMConfigCacheEntry.class.getName() + CACHE_EXTENSION_STRING,
                        new CSUMConfigCacheLoader(), new CacheSettingsBuilder()
                                .remote()
                                .replicateViaCopy()
                                .replicateAsynchronously()
                                .expireAfterAccess(CONFIG_CACHE_DEFAULT_EXPIRY, TimeUnit.HOURS)
                                .flushable()
                                .maxEntries(1)
                                .build());
        // Keyed by lower-case space key; the 1000-entry cap counts spaces and is independent of
        // the per-entry group limit.
        spaceGroupCache =
                cacheManager.getCache(CSUMSpaceGroupsEntry.class.getName()+CACHE_EXTENSION_STRING,
                        new CSUMSpaceGroupCacheLoader(), new CacheSettingsBuilder()
                                .remote()
                                .replicateViaCopy()
                                .replicateAsynchronously()
                                .expireAfterAccess(SPACE_CACHE_DEFAULT_EXPIRY, TimeUnit.HOURS)
                                .flushable()
                                .maxEntries(SYS_VAR_GROUP_MAX_DEFAULT)
                                .build());
        // Keyed by user key string; expiry counts from the write, not from the last read as in the
        // other two caches.
        authUserCache =
                cacheManager.getCache(CSUMDlgGroupCacheEntry.class.getName() + CACHE_EXTENSION_STRING,
                        new CSUMAuthUserCacheLoader(), new CacheSettingsBuilder()
                                .remote()
                                .replicateViaCopy()
                                .replicateAsynchronously()
                                .expireAfterWrite(AUTH_CACHE_DEFAULT_EXPIRY, TimeUnit.MINUTES)
                                .flushable()
                                .maxEntries(SYS_VAR_GROUP_MAX_DEFAULT)
                                .build());
    }

    /**
     * The environment variable wins over the system property, and a parse failure keeps 1000
     * without trying the property: env "500" gives 500, env "x" with property "200" gives 1000,
     * neither set gives 1000.
     */
    @Override
    public int getCacheEntryGroupMaximum() {
        // After construction the stored value is returned, so later changes to the variable or
        // property have no effect.
        if (fMaxGroupsPerCacheEntry != 0) {
            return fMaxGroupsPerCacheEntry;
        }
        int ret = SYS_VAR_GROUP_MAX_DEFAULT;
        String envVar = null;
        String sysProp = null;
        try {
            envVar = System.getenv(SYS_VAR_GROUP_MAX);
            sysProp = System.getProperty(SYS_VAR_GROUP_MAX);
        } catch(Exception e) {
            LOG.error("Exception occurred while retrieving CSUM system property", e);
        }

        try {
            if (envVar != null) {
                ret = Integer.parseInt(envVar);
            } else if (sysProp != null) {
                ret = Integer.parseInt(sysProp);
            }
        } catch (NumberFormatException nfe) {
            LOG.error("Could not parse int for sys property: " + SYS_VAR_GROUP_MAX);
        }
        return ret;
    }

    @Override
    public void flushAll() {
        spaceGroupCache.removeAll();
        configCache.removeAll();
        LOG.debug("flushAll() complete");
    }

    @Override
    public ICachedConfig getCachedConfig() {
        // The key is irrelevant; the loader reads the configuration from the active-object
        // service.
        return configCache.get("ignored");
    }

    /**
     * Wipes the cached configuration and immediately reloads it.
     *
     * @param config CSUM configuration requiring immediate refresh
     * @return Refreshed CSUM configuration
     */
    @Override
    public ICachedConfig updateCachedConfig(CSUMConfigEntity config) {
        // Removing first forces the following get to run the loader, so the returned configuration
        // is freshly read from the store.
        configCache.removeAll();
        ICachedConfig recached = configCache.get("default");
        LOG.debug("recached config");
        return recached;
    }

    // SPACE GROUP CACHE
    @Override
    public String[] getSpaceGroups(Space space) {
        String[] ret = ArrayUtils.EMPTY_STRING_ARRAY;
        // A miss runs the space loader, so the first request for a space performs the directory
        // search.
        ICachedSpaceGroups entry = spaceGroupCache.get(space.getLowerKey());
        if (entry != null) {
            String[] val = entry.getSpaceGroups();
            // Callers get an empty array rather than null when the entry is missing or holds no
            // groups.
            if (val != null && val.length > 0) {
                ret = val;
            }
        }
        return ret;
    }

    @Override
    public String[] getPagedSpaceGroups(Space space, int maxGroupRetrieval, int offset, String searchVal) {
        String[] ret = ArrayUtils.EMPTY_STRING_ARRAY;
        ICachedSpaceGroups entry = spaceGroupCache.get(space.getLowerKey());
        if (entry != null) {
            // With a search term, up to maxGroupRetrieval + offset matches are collected and the
            // first offset dropped: max 10 and offset 20 collect up to 30 matches and return
            // matches 21 to 30.
            if (searchVal != null && !searchVal.isEmpty()) {
                String[] found = findPagedGroups(maxGroupRetrieval + offset, searchVal, ret, entry);
                // When fewer than offset groups match, the start lies past the end and subarray
                // yields an empty array.
                ret = ArrayUtils.subarray(found, offset, found.length);
            } else {
                // Without a search term the cached entry does the paging itself.
                String[] val = entry.getPagedSpaceGroups(maxGroupRetrieval, offset);
                if (val != null && val.length > 0) {
                    ret = val;
                }
            }
        }
        return ret;
    }

    /**
     * Keeps groups whose names contain searchVal (case-sensitive), in cached order, up to the
     * limit; when the entry has no groups the passed-in ret comes back unchanged.
     */
    private String[] findPagedGroups(int maxGroupRetrieval, String searchVal, String[] ret, ICachedSpaceGroups entry) {
        String[] val = entry.getSpaceGroups();
        if (val != null && val.length > 0) {
            List<String> filteredGroups = new ArrayList<>();
            for (String group : val) {
                // Checked before adding, so the list never exceeds the limit; a limit of 0 yields
                // an empty result.
                if (filteredGroups.size() == maxGroupRetrieval) {
                    break;
                }
                if (group.contains(searchVal)) {
                    filteredGroups.add(group);
                }
            }
            ret = filteredGroups.toArray(new String[0]);
        }
        return ret;
    }

    @Override
    public void deleteSpaceGroups(Space space) {
        spaceGroupCache.remove(space.getLowerKey());
    }

    @Override
    public void setSpaceGroups(Space aSpace, String[] updatedGroups) {
        // Replaces the whole entry for the space rather than merging with the cached list.
        ICachedSpaceGroups forUpdateEntry = new CSUMSpaceGroupsEntry(aSpace.getLowerKey(), updatedGroups);
        spaceGroupCache.put(aSpace.getLowerKey(), forUpdateEntry);
    }

    /**
     * @return Collection of all cached space groups
     */
    @Override
    public Collection<ICachedSpaceGroups> getAllSpaceGroups() {
        Collection<ICachedSpaceGroups> spaceGroups = new ArrayList<>();
        // Iterates the current keys and fetches each; a get that returns null is skipped.
        Collection<String> keys = spaceGroupCache.getKeys();
        for (String key : keys) {
            ICachedSpaceGroups entry = spaceGroupCache.get(key);
            if (entry != null) {
                spaceGroups.add(entry);
            }
        }

        LOG.debug("Found: " + spaceGroups.size() + " cached space group lists");
        return spaceGroups;
    }

    @Override
    public void deleteAllSpaceGroups() {
        spaceGroupCache.removeAll();
    }

    @Override
    public void deleteSpaceGroup(Space aSpace, String groupName) {
        // Only an exact, case-sensitive name match changes anything; a name not in the list leaves
        // the cached entry as it is.
        ICachedSpaceGroups origSpaceGroups = spaceGroupCache.get(aSpace.getLowerKey());
        if (origSpaceGroups != null) {
            String[] src = origSpaceGroups.getSpaceGroups();
            for (String s : src) {
                if (s.equals(groupName)) {
                    // removeElement drops only the first occurrence and returns a new array; the
                    // entry is replaced, not modified in place.
                    String[] updatedGroups = ArrayUtils.removeElement(src, groupName);
                    ICachedSpaceGroups forUpdateEntry = new CSUMSpaceGroupsEntry(aSpace.getLowerKey(), updatedGroups);
                    spaceGroupCache.put(aSpace.getLowerKey(), forUpdateEntry);
                    return;
                }
            }
        }
    }

    @Override
    public String getBlocklistGroups() {
        // A null blocklist returns a fixed message string instead of null, logged with the same
        // text as the group filter case.
        String blocklistGroups = configCache.get("groupBlocklistFilter").getBlocklistGroups();
        if (blocklistGroups != null) {
            return blocklistGroups;
        }
        LOG.error("cannot fetch group filter");
        return "error fetching group filter";
    }

    @Override
    public String getGroupFilter() {
        String groupFilter = configCache.get("groupFilter").getGroupFilter();
        if (groupFilter != null) {
            return groupFilter;
        }
        LOG.error("cannot fetch group filter");
        return "error fetching group filter";
    }

    @Override
    public boolean getGroupFilterBehavior() {
        return configCache.get("groupFilterBehavior").getGroupFilterBehavior();
    }

    // AUTH USER CACHE
    @Override
    public String[] getDlgGroupsForUser(ConfluenceUser user) {
        // Entries are the XML strings built by the auth loader; a null from the cache becomes a
        // new empty array.
        String userKeyStr = user.getKey().getStringValue();
        String[] dlgGroupCacheEntries = authUserCache.get(userKeyStr);
        if (dlgGroupCacheEntries == null) {
            return new String[0];
        } else {
            return dlgGroupCacheEntries;
        }
    }

    @Override
    public String[] getPagedDlgGroupsForUser(ConfluenceUser user, int maxRows, int offset, String searchVal) {
        String userKeyStr = user.getKey().getStringValue();
        String[] dlgGroupCacheEntries = authUserCache.get(userKeyStr);
        // Filtering happens before paging, so offset and maxRows count filtered matches only.
        if (dlgGroupCacheEntries != null && searchVal != null && !searchVal.isEmpty()) {
            dlgGroupCacheEntries = Arrays.stream(dlgGroupCacheEntries).filter(entry -> entry.contains(searchVal)).toArray(String[]::new);
        }
        String[] ret;

        if (dlgGroupCacheEntries == null || dlgGroupCacheEntries.length == 0) {
            ret = new String[0];
        } else {
            int count = 0;
            List<String> pagedEntries = new ArrayList<>();
            // Copies index i + offset while fewer than maxRows are taken and the index is in
            // range: 5 entries, offset 3, maxRows 10 give entries 3 and 4; an offset of 5 or more
            // gives an empty array.
            for (int i=0; i<dlgGroupCacheEntries.length; i++) {
                if (count < maxRows && i + offset < dlgGroupCacheEntries.length) {
                    pagedEntries.add(dlgGroupCacheEntries[i + offset]);
                    count++;
                }
            }
            ret = pagedEntries.toArray(new String[0]);
        }
        return ret;
    }

    @Override
    public int getTotalGroupCount(ConfluenceUser user) {
        int ret;
        String userKeyStr = user.getKey().getStringValue();
        String[] dlgGroupCacheEntries = authUserCache.get(userKeyStr);
        // Counts the unfiltered list; getFilteredGroupCount counts matches for a search term.
        if (dlgGroupCacheEntries == null) {
            ret = 0;
        } else {
            ret = dlgGroupCacheEntries.length;
        }
        return ret;
    }

    @Override
    public int getFilteredGroupCount(ConfluenceUser user, String searchVal) {
        int ret = 0;
        String userKeyStr = user.getKey().getStringValue();
        String[] dlgGroupCacheEntries = authUserCache.get(userKeyStr);
        if (dlgGroupCacheEntries != null) {
            // Uses the same case-sensitive substring test as the paged read, so the count matches
            // the total of its pages; an empty search term counts every entry.
            for (String groupEntry : dlgGroupCacheEntries) {
                if (groupEntry.contains(searchVal)) {
                    ret++;
                }
            }
        }
        return ret;
    }

    @Override
    public Collection<String> getAuthUserCacheKeys(ConfluenceUser user) {
        // Returns the keys of every cached user; the argument plays no part in the lookup.
        return authUserCache.getKeys();
    }

    @Override
    public void deleteAuthUsers() {
        authUserCache.removeAll();
    }

    /**
     * The key is ignored; every load returns the configuration held by the active-object service.
     */
    private class CSUMConfigCacheLoader implements CacheLoader<String, ICachedConfig> {
        @Override
        public ICachedConfig load(@Nonnull String ignore) {
            return fCao.getCachedConfig();
        }
    }

    /**
     * Resolves the user from the key string, fetches the user's delegated group entities, wraps
     * each in a cache entry bean and serializes it to a string, keeping the entity order.
     */
    private class CSUMAuthUserCacheLoader implements CacheLoader<String, String[]> {
        @Nonnull
        @Override
        public String[] load(@Nonnull String userKey) {
            String[] ret = new String[0];
            try {
                UserKey userKeyObj = new UserKey(userKey);
                ConfluenceUser user = fUserAccessor.getUserByKey(userKeyObj);
                CSUMDelegatedGroupEntity[] groups = fCao.getDelegatedGroupsForUser(user);
                String[] dlgGroupEntries = new String[groups.length];
                for (int i = 0; i < groups.length; i++) {
                    CSUMDelegatedGroupEntity group = groups[i];
                    CSUMDlgGroupCacheEntry entry = new CSUMDlgGroupCacheEntry(group);
                    dlgGroupEntries[i] = DlgEntryXmlStrConv.beanToString(entry);
                }
                // Assigned only after every entity is converted, so a failure on any entry yields
                // an empty array rather than a partial list.
                ret = dlgGroupEntries;
            } catch (EntityException | JAXBException e) {
                LOG.error("Exception occurred during cache population", e);
            }
            return ret;
        }
    }

    private class CSUMSpaceGroupCacheLoader implements CacheLoader<String, ICachedSpaceGroups> {
        /**
         * Dependent on underlying perm scheme to determine if group has VIEWSPACE perm,
         * by default no prefix and no suffix should default to prefix with space key.
         *
         * @param spaceKey current space key example: ~example or ABC
         * @return the groups matching both the space key and the prefix/suffix set in config
         */
        @Override
        public ICachedSpaceGroups load(@Nonnull String spaceKey) {
            // Builds the list only for the requested space key, not all spaces
            ICachedConfig cachedConfig = configCache.get("blah");
            String prefix = cachedConfig.getGroupPrefixPattern();
            String suffix = cachedConfig.getGroupSuffixPattern();
            LOG.debug("spaceGroupCacheLoader, loading [" + spaceKey + "] groups");
            long tStart = System.currentTimeMillis();
            ICachedSpaceGroups cachedSpaceGroupBean = getSpaceGroupsFor(prefix, spaceKey, suffix);
            int len = cachedSpaceGroupBean.getSpaceGroups().length;
            long tDiff = System.currentTimeMillis() - tStart;
            LOG.debug("spaceGroupCacheLoader, loaded [" + len + "] groups for space [" + spaceKey + "] in " + tDiff + "ms");
            return cachedSpaceGroupBean;
        }

        private ICachedSpaceGroups getSpaceGroupsFor(String prefixUC, String spaceKey, String suffixUC) {
            // The SPACEKEY placeholder is replaced before lower-casing: pattern "SPACEKEY-team"
            // with key "abc" becomes "abc-team".
            String prefix = prefixUC != null ? prefixUC.replace("SPACEKEY", spaceKey).toLowerCase() : null;
            String suffix = suffixUC != null ? suffixUC.replace("SPACEKEY", spaceKey).toLowerCase() : null;

            LOG.debug("Looking for groups: [prefix=" + prefix + ", suffix=" + suffix + ", spaceKey=" + spaceKey + "]");

            // This empty default is what gets cached when the query cannot be built.
            Pair<List<Group>, Boolean> matches = new Pair<>(Collections.emptyList(), false);
            try {
                matches = performSpaceGroupSearch(prefix, suffix, fMaxGroupsPerCacheEntry, spaceKey);

                if (Boolean.TRUE.equals(matches.right())) {
                    LOG.warn("Reached groups per space cache limit (" + fMaxGroupsPerCacheEntry + "), consider using system property to increase: " + SYS_VAR_GROUP_MAX);
                }
                LOG.debug("Found " + matches.left().size() + " SpaceGroups for space " + spaceKey);
            } catch (EntityException e) {
                LOG.error("Exception during retrieval of space groups. Error: ", e);
                // Directory failures are rethrown, so the caller's cache get fails and nothing is
                // cached for that space.
                throw new IllegalStateException("Could not retrieve space groups for space " + spaceKey, e);
            } catch (IllegalArgumentException e) {
                // Reached only when prefix, suffix and space key are all null; the empty default
                // entry is returned and cached.
                LOG.error("Exception during retrieval of space groups as no CSUM Prefix or Suffix has been set in your CSUM configuration and current space key is null. Error: ", e);
            }
            return new CSUMSpaceGroupsEntry(spaceKey, matches.left());
        }

        /**
         * Walks the result pages until the last page or the limit; the pair's right side is true
         * only when a group was skipped because the limit had already been reached.
         */
        private Pair<List<Group>, Boolean> performSpaceGroupSearch(String prefix, String suffix, int max, String spaceKey) throws EntityException {
            Query<Group> query = buildSpaceGroupQuery(prefix, suffix, spaceKey);
            SearchResult<Group> searchResult = fUserAccessor.findGroups(query);
            List<Group> matches = new ArrayList<>();
            boolean maxReached = false;
            boolean exitLoop;

            Pager<Group> visibleGroups = searchResult.pager();
            do {
                List<Group> currentPage = visibleGroups.getCurrentPage();
                for (Group group : currentPage) {
                    // Checked before adding, so the list never exceeds max.
                    if (matches.size() >= max) {
                        maxReached = true;
                        break;
                    }
                    // Reads the configuration through its cache once per group.
                    if (getCachedConfig().isIgnorePermissionCheck()) {
                        // The suffix is checked again in memory, case-insensitively; a null suffix
                        // accepts every group the query returned.
                        if (suffix == null || group.getName().toLowerCase().endsWith(suffix.toLowerCase())) {
                            matches.add(group);
                        }
                    } else {
                        checkGroupViewPermission(suffix, spaceKey, matches, group);
                    }
                }
                // Also exits when the limit is reached exactly at the end of a page, in which case
                // the flag stays false.
                exitLoop = visibleGroups.onLastPage() || matches.size() == max;
                if (!exitLoop) {
                    visibleGroups.nextPage();
                }
            } while (!exitLoop);
            return new Pair<>(matches, maxReached);
        }

        /**
         * Uses starts_with for the prefix, ends_with for the suffix and both terms when both are
         * set; with neither, the space key plus a dash is the prefix, so space "abc" searches for
         * "abc-".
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
                    query = new GroupNameTermQuery(spaceKey + "-", "starts_with");
                    LOG.debug("No prefix or suffix set in CSUM config... finding existing groups with prefix as current spaceKey. Current spaceKey:  " + spaceKey);
                } else {
                    throw new IllegalArgumentException("At least one of either current spaceKey, prefix or suffix should not be null");
                }
            }
            return query;
        }

        /**
         * Adds to the caller's list only when the suffix matches and the group holds VIEWSPACE on
         * the space found by key; the suffix test runs first, so groups failing it skip the
         * permission lookup.
         */
        private void checkGroupViewPermission(String suffix, String spaceKey, List<Group> matches, Group group) {
            if ((suffix == null || group.getName().toLowerCase().endsWith(suffix.toLowerCase())) &&
                    fPermissionManager.groupHasPermission(VIEW_SPACE, fSpaceManager.getSpace(spaceKey), group.getName())) {
                matches.add(group);
            }
        }
    }
}
