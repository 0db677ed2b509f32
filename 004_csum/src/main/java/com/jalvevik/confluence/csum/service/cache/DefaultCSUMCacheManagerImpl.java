/*
 * Caches CSUM data in three Atlassian caches, each filled on a miss by its own loader: the plugin
 * configuration from the active-object service, per-space lists of group names, and per-user lists
 * of delegated-group entries held as strings. The space-group loader reads the configuration cache
 * for the group prefix and suffix patterns and the ignore-permission flag, then searches groups by
 * name and keeps those passing the suffix and, unless ignored, VIEWSPACE checks. Callers read
 * through the cache getters, and the paging and search helpers work on the returned arrays.
 * Writers replace or remove entries so the next read sees the change or reloads it.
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultCSUMCacheManagerImpl implements ICSUMCacheManager {

    private static final Logger LOG = LogManager.getLogger(DefaultCSUMCacheManagerImpl.class);

    /**
     * Configuration cache expiry, defaults to 24 hours.
     */
    private static final int CONFIG_CACHE_DEFAULT_EXPIRY = 24;

    /**
     * Space-group cache expiry in hours, measured from the last access.
     */
    private static final int SPACE_CACHE_DEFAULT_EXPIRY = 12;
    /**
     * Default expiration for authorized users list, defaults to 5 mins.
     */
    private static final int AUTH_CACHE_DEFAULT_EXPIRY = 5;
    /**
     * Default setting for maximum number of groups to store per space.
     * <p>
     * This value can be overridden using the {@literal csum.cache.group.max}
     * system property.
     */
    private static final int SYS_VAR_GROUP_MAX_DEFAULT = 1000;

    /**
     * Appended to an entry class name to form each cache's name, so the three caches get distinct
     * names.
     */
    private static final String CACHE_EXTENSION_STRING = ".cache";
    /**
     * The system property which can be used to override the default setting
     * mentioned in {@link #SYS_VAR_GROUP_MAX_DEFAULT}
     */
    private static final String SYS_VAR_GROUP_MAX = "csum.cache.group.max";
    
    /**
     * Confluence space view permission
     */
    private static final String VIEW_SPACE = "VIEWSPACE";
    
    /**
     * Static, so each constructor call replaces the reference shared by every instance; the loader
     * ignores the key, so any key yields the stored configuration.
     */
    private static Cache<String, ICachedConfig> configCache;
    
    /**
     * Keyed by the space's lower-case key; values are loaded by CSUMSpaceGroupCacheLoader.
     */
    private static Cache<String, ICachedSpaceGroups> spaceGroupCache;
    
    /**
     * Keyed by the user key string; each value holds one string per delegated group, built by
     * CSUMAuthUserCacheLoader.
     */
    private static Cache<String, String[]> authUserCache;

    /**
     * Upper bound on groups kept per space entry; the space-group loader passes it to the group
     * search.
     */
    private final int fMaxGroupsPerCacheEntry;

    /**
     * Active-object service that both the configuration loader and the auth-user loader read from.
     */
    private final ICSUMActiveObjectService fCao;

    private final UserAccessor fUserAccessor;

    private final SpacePermissionManager fPermissionManager;

    private final SpaceManager fSpaceManager;

    /**
     * Autowired constructor
     */
    @Autowired
    public DefaultCSUMCacheManagerImpl(final ICSUMActiveObjectService aos,
            @ComponentImport final CacheManager cacheManager,
            @ComponentImport final UserAccessor userAccessor,
            final SpacePermissionManager spacePermissionManager,
            @ComponentImport final SpaceManager spaceManager) {
        super();
        fCao = aos;
        fUserAccessor = userAccessor;
        // The field is still 0 here, so the call skips its early return and reads the environment,
        // the system property or the default.
        fMaxGroupsPerCacheEntry = getCacheEntryGroupMaximum();
        fPermissionManager = spacePermissionManager;
        fSpaceManager = spaceManager;
        
        // Settings: replicated copies across nodes, sent asynchronously, one entry, expiring 24
        // hours after last access.
        configCache = cacheManager.getCache(CSUMConfigCacheEntry.class.getName() + CACHE_EXTENSION_STRING, new CSUMConfigCacheLoader(),
            new CacheSettingsBuilder().remote().replicateViaCopy().replicateAsynchronously().expireAfterAccess(CONFIG_CACHE_DEFAULT_EXPIRY, TimeUnit.HOURS)
            .flushable().maxEntries(1).build());

        // Up to 1000 spaces are cached; an entry expires 12 hours after its last access and is
        // then rebuilt by a fresh group search.
        spaceGroupCache = cacheManager.getCache(CSUMSpaceGroupsEntry.class.getName() + CACHE_EXTENSION_STRING, new CSUMSpaceGroupCacheLoader(),
            new CacheSettingsBuilder().remote().replicateViaCopy().replicateAsynchronously().expireAfterAccess(SPACE_CACHE_DEFAULT_EXPIRY, TimeUnit.HOURS)
            .flushable().maxEntries(1000).build());
        
        // Expiry is after write, not access, so a user's delegated groups are reloaded from the
        // database at most five minutes after loading, however often they are read.
        authUserCache = cacheManager.getCache(CSUMDlgGroupCacheEntry.class.getName() + CACHE_EXTENSION_STRING, new CSUMAuthUserCacheLoader(),
            new CacheSettingsBuilder().remote().replicateViaCopy().replicateAsynchronously().expireAfterWrite(AUTH_CACHE_DEFAULT_EXPIRY, TimeUnit.MINUTES)
            .flushable().maxEntries(1000).build());
    }

    /**
     * Attempt to retrieve the CSUM system property for maximum number of groups
     * to consider for each Confluence Space.
     * <p>
     * This value is defined by:
     * <ul>
     * <li>{@link #SYS_VAR_GROUP_MAX} for environment variable</li>
     * <li>{@link #SYS_VAR_GROUP_MAX} for system property</li>
     * <li>{@link #SYS_VAR_GROUP_MAX_DEFAULT} for default</li>
     * </ul>
     * Earlier entries are prioritized over later.
     *
     * @return an <code>int</code> value representing the maximum number of
     *         groups to consider for a space
     */
    @Override
    public int getCacheEntryGroupMaximum() {
        // A non-zero field means the value was already resolved in the constructor, so later calls
        // return it without reading the environment again.
        if (fMaxGroupsPerCacheEntry != 0) {
            return fMaxGroupsPerCacheEntry;
        }

        int ret = SYS_VAR_GROUP_MAX_DEFAULT;
        String envVar = null;
        String sysProp = null;
        try {
            // The environment variable and the system property share one name, and both are read
            // before either is parsed.
            envVar = System.getenv(SYS_VAR_GROUP_MAX);
            sysProp = System.getProperty(SYS_VAR_GROUP_MAX);
        } catch (Exception e) {
            LOG.error("Exception occurred while retrieving CSUM system property", e);
        }
        try {
            // The environment variable wins even when it fails to parse: with env "abc" and
            // property "500", parseInt throws, the property is never tried and 1000 is returned.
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

    /**
     * Flush the space group and configuration caches. Entries are reloaded
     * lazily by their cache loaders.
     */
    @Override
    public void flushAll() {
        // Clears the space-group and configuration caches but not the auth-user cache, which
        // deleteAuthUsers clears.
        spaceGroupCache.removeAll();
        configCache.removeAll();
        LOG.debug("flushAll() complete");
    }


    @Override
    public ICachedConfig getCachedConfig() {
        // The key is not used by the loader, so any string returns the same configuration.
        return configCache.get("ignored");
    }

    @Override
    public ICachedConfig updateCachedConfig(CSUMConfigEntity config) {
        // Removing all entries forces the next get to run the loader, which reads the
        // configuration from the database; the config argument itself is not used.
        configCache.removeAll();
        ICachedConfig recached = configCache.get("default");
        LOG.debug("recached config");
        return recached;
    }


    @Override
    public String[] getSpaceGroups(Space aSpace) {
        String[] ret = ArrayUtils.EMPTY_STRING_ARRAY;
        // On a miss, get runs the space-group loader, so the first call for a space performs a
        // group search.
        ICachedSpaceGroups entry = spaceGroupCache.get(aSpace.getLowerKey());
        if (entry != null) {
            String[] val = entry.getSpaceGroups();
            // Null or empty group arrays both come back as the shared empty array, so callers
            // never receive null.
            if (val != null && val.length > 0) {
                ret = val;
            }
        }
        return ret;
    }

    @Override 
    public String[] getPagedSpaceGroups(Space aSpace, int maxGroupRetrieval, int offset, String searchVal) {
        String[] ret = ArrayUtils.EMPTY_STRING_ARRAY;
        ICachedSpaceGroups entry = spaceGroupCache.get(aSpace.getLowerKey());
        if (entry != null) {
            // A non-empty searchVal switches to substring filtering over all cached groups;
            // otherwise the entry pages its own array using maxGroupRetrieval and offset.
            if(searchVal != null && !searchVal.isEmpty()){
                ret = findPagedGroups(maxGroupRetrieval, searchVal, ret, entry);
            }else{
                String[] val = entry.getPagedSpaceGroups(maxGroupRetrieval, offset);
                if (val != null && val.length > 0) {
                    ret = val;
                }
            }
        }
        return ret;
    }

    /**
     * Return up to {@code maxGroupRetrieval} cached space groups whose names
     * contain {@code searchVal}, or {@code ret} if the entry has no groups.
     */
    private String[] findPagedGroups(int maxGroupRetrieval, String searchVal, String[] ret, ICachedSpaceGroups entry) {
        // Filtering always starts at the first cached group, so the result is the first
        // maxGroupRetrieval matches; e.g. groups [a-dev, b-dev, c-ops], searchVal "dev", limit 1
        // gives [a-dev].
        String[] val = entry.getSpaceGroups();
        if (val != null && val.length > 0) {
            List<String> filteredGroups = new ArrayList<>();
            for (String group : val) {
                // The size check comes before the match test, so a limit of 0 returns an empty
                // array.
                if(filteredGroups.size() == maxGroupRetrieval){
                    break;
                }
                // Case-sensitive substring match on the group name.
                if(group.contains(searchVal)){
                    filteredGroups.add(group);
                }
            }
            ret = filteredGroups.toArray(new String[filteredGroups.size()]);
        }
        return ret;
    }

    @Override
    public void deleteSpaceGroups(Space aSpace) {
        spaceGroupCache.remove(aSpace.getLowerKey());
    }

    /**
     * Add/Update a single entry in the cache
     * @param aSpace
     * @param updatedGroups
     */
    @Override
    public void setSpaceGroups(Space aSpace, String[] updatedGroups) {
        // Replaces the whole entry for the space rather than merging with existing groups.
        ICachedSpaceGroups forUpdateEntry = new CSUMSpaceGroupsEntry(aSpace.getLowerKey(), updatedGroups);
        spaceGroupCache.put(aSpace.getLowerKey(), forUpdateEntry);
    }

    @Override
    public Collection<ICachedSpaceGroups> getAllSpaceGroups() {
        Collection<ICachedSpaceGroups> spaceGroups = new ArrayList<>();
        // A key may expire between getKeys and get; get then runs the loader or returns null, and
        // null results are skipped.
        Collection<String> keys = spaceGroupCache.getKeys();
        for (String key : keys) {
            ICachedSpaceGroups entry = spaceGroupCache.get(key);
            if(entry != null) {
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
        ICachedSpaceGroups origSpaceGroups = spaceGroupCache.get(aSpace.getLowerKey());
        if (origSpaceGroups != null) {
            String[] src = origSpaceGroups.getSpaceGroups();
            // Only the first equal name triggers an update; if no name matches, the cached entry
            // is left unchanged.
            for(String s : src) {
                if(s.equals(groupName)){ 
                    // removeElement returns a new array without the first occurrence, which
                    // becomes a new entry put under the same key.
                    String [] updatedGroups = ArrayUtils.removeElement(src, groupName);
                    ICachedSpaceGroups forUpdateEntry = new CSUMSpaceGroupsEntry(aSpace.getLowerKey(), updatedGroups);
                    spaceGroupCache.put(aSpace.getLowerKey(), forUpdateEntry);
                    return;
                }
            }
        }
    }

    @Override
    public String getGroupFilter() {
        // Reads the same configuration as any other key; when its group filter is null, an error
        // is logged and a fixed message string is returned in its place.
        ICachedConfig result = configCache.get("groupFilter");
        String groupFilter = result.getGroupFilter();
        if(groupFilter != null)
            return groupFilter;
        else {
            LOG.error("cannot fetch group filter");
            return "error fetching group filter";
        }
    }
    
    @Override
    public boolean getGroupFilterBehavior(){
        ICachedConfig fb =  configCache.get("groupFilterBehavior");
         return fb.getGroupFilterBehavior();
    }


    @Override
    public String[] getDlgGroupsForUser(ConfluenceUser aUser) {
        final String userKeyStr = aUser.getKey().getStringValue();
        // get runs CSUMAuthUserCacheLoader on a miss, which queries the delegated groups for this
        // user.
        String[] dlgGroupCacheEntries = authUserCache.get(userKeyStr);
        if (dlgGroupCacheEntries == null){
            return new String[0];
        }
        return dlgGroupCacheEntries;

    }
    @Override
    public String[] getPagedDlgGroupsForUser(ConfluenceUser aUser, int maxRows, int offset, String searchVal) {
        final String userKeyStr = aUser.getKey().getStringValue();
        String[] dlgGroupCacheEntries =  authUserCache.get(userKeyStr);
        // searchVal is matched against each whole stored string, not only a group name;
        // getFilteredGroupCount uses the same test, so its count fits these filtered pages.
        if (dlgGroupCacheEntries != null && searchVal != null && !searchVal.isEmpty()) {
            dlgGroupCacheEntries = Arrays.stream(dlgGroupCacheEntries).filter(entry -> entry.contains(searchVal)).toArray(String[]::new);
        }
        String ret[];
        if (dlgGroupCacheEntries == null  || dlgGroupCacheEntries.length == 0) {
            ret = new String[0];
        }else{
            int count = 0;
            List<String> pagedEntries = new ArrayList<>();
            for (int i = 0; i < dlgGroupCacheEntries.length; i++){
                // Takes entries from index offset onward until maxRows are collected or the array
                // ends; e.g. 10 entries, offset 4, maxRows 3 gives indices 4, 5 and 6.
                if(count < maxRows && (i+offset) < dlgGroupCacheEntries.length){
                    final String split = dlgGroupCacheEntries[i+offset];
                        pagedEntries.add(split);
                        count++; 
                }
            }
            ret = pagedEntries.toArray(new String[0]);
        }

        return ret;
    }


    @Override
    public int getTotalGroupCount(ConfluenceUser aUser) {
        int ret;
        final String userKeyStr = aUser.getKey().getStringValue();
        // Counts all cached entries for the user, ignoring any search value.
        String[] dlgGroupCacheEntries =  authUserCache.get(userKeyStr);
        if (dlgGroupCacheEntries == null) {
           ret = 0;
        }else{
            ret = dlgGroupCacheEntries.length;
        }
        return ret;
    }

    @Override
    public int getFilteredGroupCount(ConfluenceUser aUser, String searchVal) {
        int ret = 0;
        final String userKeyStr = aUser.getKey().getStringValue();
        String[] dlgGroupCacheEntries =  authUserCache.get(userKeyStr);
        if(dlgGroupCacheEntries == null)
            return 0;

        // Counts entries whose stored string contains searchVal, the same test the paging method
        // applies.
        for(String groupEntry : dlgGroupCacheEntries){
            if(groupEntry.contains(searchVal)){
                ret++;
            }
        }
        return ret;
    }

    @Override
    public Collection<String> getAuthUserCacheKeys(ConfluenceUser aUser) {
        // Returns keys for every cached user; the aUser argument is not used.
        Collection<String> dlgGroupCacheEntries =  authUserCache.getKeys();

        return dlgGroupCacheEntries;
    }

    @Override
    public void deleteAuthUsers() {
        authUserCache.removeAll();
    }


    /**
     * Implementation of {@link CacheLoader} to retrieve {@link ICachedConfig}
     * data from the database and return it. Data is retrieved by
     * {@link ICSUMActiveObjectService}.
     */
    private class CSUMConfigCacheLoader implements CacheLoader<String, ICachedConfig> {
        @Override
        public ICachedConfig load(@Nonnull String ignore) {
            // Each load reads the configuration from the database through the active-object
            // service.
            return fCao.getCachedConfig();
        }
    }

    /**
     * Implementation of {@link CacheLoader} to find the groups belonging to a
     * space and return them as a {@link CSUMSpaceGroupsEntry}.
     * <p>
     * Note: reads the group prefix and suffix patterns from the configuration
     * cache.
     */
    private class CSUMSpaceGroupCacheLoader implements CacheLoader<String, ICachedSpaceGroups> {        
        @Override
        public ICachedSpaceGroups load(@Nonnull String spaceKey) {
            // Reads the configuration through its own cache, so prefix and suffix patterns come
            // from the cached config, not the database directly.
            ICachedConfig cachedConfig = configCache.get("blah");
            String prefix = cachedConfig.getGroupPrefixPattern();
            String suffix = cachedConfig.getGroupSuffixPattern();

            LOG.debug("spaceGroupCacheLoader, loading [" + spaceKey + "] groups");
            final long tStart = System.currentTimeMillis();
            // Timing wraps only the group search, for the debug message below.
            final ICachedSpaceGroups cachedSpaceGroupBean = getSpaceGroupsFor(prefix, spaceKey, suffix);
            final int len = cachedSpaceGroupBean.getSpaceGroups().length;
            final long tDiff = System.currentTimeMillis() - tStart;
            LOG.debug("spaceGroupCacheLoader, loaded [" + len + "] groups for space [" + spaceKey + "] in " + tDiff + "ms");
            return cachedSpaceGroupBean;
        }
        /**
         * Generate a {@link CSUMSpaceGroupsEntry} from a space key pattern.
         * The pattern is used to search for Group names matching prefix
         * {@literal prefixUC} and suffix {@literal suffixUC} with the
         * {@literal SPACEKEY} parameter being replaced by the value of
         * {@literal spaceKey}
         */
        private ICachedSpaceGroups getSpaceGroupsFor(String prefixUC, String spaceKey, String suffixUC) {
            // Each literal SPACEKEY in the pattern is replaced by the space key and the result is
            // lower-cased; e.g. "grp-SPACEKEY-" with key "dev" gives "grp-dev-". A null pattern
            // stays null.
            String prefix = prefixUC != null ? prefixUC.replace("SPACEKEY", spaceKey).toLowerCase() : null;
            String suffix = suffixUC != null ? suffixUC.replace("SPACEKEY", spaceKey).toLowerCase() : null;

            LOG.debug("Looking for groups: [prefix=" + prefix + ", suffix=" + suffix + ", " + "spaceKey=" + spaceKey
                    + "]");
            // Starts as an empty list with flag false, so an EntityException still yields an entry
            // with no groups.
            Pair<List<Group>, Boolean> matches = Pair.<List<Group>, Boolean> pair(Collections.<Group> emptyList(),
                    false);
            try {
                // Only EntityException is caught here; the IllegalArgumentException thrown when
                // both patterns are null leaves the loader.
                matches = performSpaceGroupSearch(prefix, suffix, fMaxGroupsPerCacheEntry, spaceKey);
                // The flag is true when the group limit stopped the search, which is logged as a
                // warning naming the system property.
                if (Boolean.TRUE.equals(matches.right())) {
                    LOG.warn("Reached groups per space cache limit (" + fMaxGroupsPerCacheEntry
                            + "), consider using system property to increase: " + SYS_VAR_GROUP_MAX);
                }
                LOG.debug("Found " + matches.left().size() + " SpaceGroups for space " + spaceKey);
            } catch (EntityException e) {
                LOG.error("Exception during retrieval of space groups", e);
            }
            return new CSUMSpaceGroupsEntry(spaceKey, matches.left());
        }
        /**
         * Query to find all {@link Group}s with prefix {@code prefix} and
         * suffix {@code suffix}. The returned List will have maximum size of
         * {@code max}; the returned flag tells whether that limit was hit.
         * <p>
         * If the cached configuration has the
         * {@link ICachedConfig#isIgnorePermissionCheck()} flag set, then all
         * names meeting these criteria will be returned as-is.
         * <p>
         * Otherwise only groups which have the VIEWSPACE permission on the
         * space {@code spaceKey} are returned.
         */
        private Pair<List<Group>, Boolean> performSpaceGroupSearch(final String prefix, final String suffix, int max,
                String spaceKey) throws EntityException {
            // The name query limits candidates by prefix and/or suffix; VIEWSPACE filtering
            // happens per group below.
            final Query<Group> query = buildSpaceGroupQuery(prefix, suffix);
            final SearchResult<Group> searchResult = fUserAccessor.findGroups(query);

            final List<Group> matches = new ArrayList<>();
            boolean maxReached = false;
            final Pager<Group> visibleGroups = searchResult.pager();
            // Walks the search pager page by page, stopping on the last page or once the limit is
            // reached.
            while (true) {
                List<Group> currentPage = visibleGroups.getCurrentPage();
                for (Group group : currentPage) {
                    // The limit is checked before each group is examined, so the list never grows
                    // past max.
                    if (matches.size() >= max) {
                        maxReached = true;
                        break;
                    }
                    // Reads the configuration cache for every group; with the flag set only the
                    // suffix test applies, otherwise the VIEWSPACE check also runs.
                    if (getCachedConfig().isIgnorePermissionCheck()) {
                        if (suffix == null || (group.getName().toLowerCase().endsWith(suffix.toLowerCase()))) {
                            matches.add(group);
                        }
                    } else {
                        checkGroupViewPermission(suffix, spaceKey, matches, group);
                    }
                }
                // Equality with max ends the search even when more pages exist.
                boolean exitLoop = visibleGroups.onLastPage() || (matches.size() == max);
                if (!exitLoop) {
                    visibleGroups.nextPage();
                } else {
                    break;
                }
            }

            return Pair.<List<Group>, Boolean> pair(matches, maxReached);
        }
        private Query<Group> buildSpaceGroupQuery(final String prefix, final String suffix) {
            Query<Group> query;
            // Both patterns give a two-term query on prefix and suffix; one pattern gives a
            // single-term query.
            if (prefix != null && suffix != null) {
                GroupNameTermQuery prefixQuery = new GroupNameTermQuery(prefix, "starts_with");
                GroupNameTermQuery suffixQuery = new GroupNameTermQuery(suffix, "ends_with");
                query = new TwoTermBooleanQuery(prefixQuery, suffixQuery);
            } else if (prefix != null) {
                query = new GroupNameTermQuery(prefix, "starts_with");
            } else if (suffix != null) {
                query = new GroupNameTermQuery(suffix, "ends_with");
            } else {
                throw new IllegalArgumentException("At least one of either prefix or suffix should not be null");
            }
            return query;
        }
        /**
         * Only add {@code group} to {@code matches} if the group has the
         * VIEWSPACE permission on the space {@code spaceKey}
         */
        private void checkGroupViewPermission(String suffix, String spaceKey, final List<Group> matches, Group group) {
            // if suffix is not set, or if it is set and matches, check the
            // VIEWSPACE permission
            if ((suffix == null || (group.getName().toLowerCase().endsWith(suffix.toLowerCase())))) {

                // Looks up the space by key for every group that passes the suffix test, then asks
                // whether the group holds VIEWSPACE on it.
                if (fPermissionManager.groupHasPermission(VIEW_SPACE, fSpaceManager.getSpace(spaceKey),
                        group.getName())) {
                    matches.add(group);
                }
            }
        }
    }

    /**
     * Cache loader for authorized-users.
     */
    private class CSUMAuthUserCacheLoader implements CacheLoader<String, String[]> {

        @Override
        @Nonnull
        public String[] load(@Nonnull String userKey) {

            // Returned as-is if the lookup or conversion fails, so the cache stores an empty array
            // instead of failing the load.
            String[] ret = new String[0];

            try {
                final UserKey userKeyObj = new UserKey(userKey);
                final ConfluenceUser user = fUserAccessor.getUserByKey(userKeyObj);
                // Each delegated-group entity becomes one CSUMDlgGroupCacheEntry, converted to a
                // string by DlgEntryXmlStrConv so the cache holds plain strings.
                final CSUMDelegatedGroupEntity[] groups = fCao.getDelegatedGroupsForUser(user);
                final String[] dlgGroupEntries = new String[groups.length];
                for (int i = 0; i < groups.length; i++){
                    CSUMDelegatedGroupEntity group = groups[i];
                    CSUMDlgGroupCacheEntry entry = new CSUMDlgGroupCacheEntry(group);
                    dlgGroupEntries[i] = DlgEntryXmlStrConv.beanToString(entry);
                }
                // Assigned only after every entity converts, so one failed conversion leaves the
                // whole result empty.
                ret = dlgGroupEntries;
            } catch (EntityException | JAXBException  e) {
                LOG.error("Exception occurred during cache population", e);
            }
            return ret;
        }

    }
}
