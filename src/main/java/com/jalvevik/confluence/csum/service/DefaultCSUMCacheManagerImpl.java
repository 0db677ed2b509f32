/*
 * Builds and serves four cluster-replicated Confluence caches: one configuration entry, group
 * names per space keyed by lower-case space key, each user's delegated groups keyed by user key,
 * and one encryption status entry. initCachesIfRequired must run first, since the space-group and
 * delegated-group lookups use their caches without null checks. It creates each cache once per
 * class, held in static fields, and attaches a loader that fills misses. Lookups turn cached
 * entries into string arrays, filter them by search text and cut out pages by offset and row
 * count. The invalidate methods empty one entry or a whole cache, and flushAll calls all four
 * cache-wide ones.
 */
package com.jalvevik.confluence.csum.service;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.service.cache.CSUMCachedDlgGroup;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedDlgGroup;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedEncryptionStatus;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedSpaceGroups;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedUserAuthDlgGroups;
import com.jalvevik.confluence.csum.service.loader.CSUMAuthUserCacheLoader;
import com.jalvevik.confluence.csum.service.loader.CSUMCachedEncryptionStatusLoader;
import com.jalvevik.confluence.csum.service.loader.CSUMConfigCacheLoader;
import com.jalvevik.confluence.csum.service.loader.CSUMSpaceGroupCacheLoader;
import com.jalvevik.confluence.csum.util.DlgEntryXmlStrConv;

import jakarta.xml.bind.JAXBException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultCSUMCacheManagerImpl implements ICSUMCacheManager {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultCSUMCacheManagerImpl.class);
    /**
     * The flag is static, so after any instance has built the caches, later instances skip the
     * setup body. Their fMaxGroupsPerCacheEntry then stays zero, and getCacheEntryGroupMaximum
     * re-reads the setting on every call.
     */
    private static boolean gInitialized = false;
    /**
     * These counts are unit-free here; the cache settings below apply them as 24 hours (config),
     * 12 hours (space groups), 5 minutes (user delegated groups) and 24 hours (encryption status).
     */
    private static final int CONFIG_CACHE_DEFAULT_EXPIRY = 24;
    private static final int SPACE_CACHE_DEFAULT_EXPIRY = 12;
    private static final int AUTH_CACHE_DEFAULT_EXPIRY = 5;
    private static final int ENCRYPTION_STATUS_CACHE_EXPIRY = 24;
    /**
     * Used when neither the environment variable nor the system property yields a parseable
     * integer.
     */
    private static final int SYS_VAR_GROUP_MAX_DEFAULT = 1000;
    private static final String CACHE_EXTENSION_STRING = ".cache";
    /**
     * The same name is looked up both as an environment variable and as a JVM system property.
     */
    private static final String SYS_VAR_GROUP_MAX = "csum.cache.group.max";
    /**
     * Fixed key for the two single-entry caches (config and encryption status); their loaders are
     * invoked with it on a miss.
     */
    private static final String IGNORED_KEY = "ignored";
    private final ICSUMActiveObjectService fCao;
    private final CacheManager fConfluenceCacheManager;
    private final UserAccessor fUserAccessor;
    private final SpacePermissionManager fSpacePermissionManager;
    private final SpaceManager fSpaceManager;
    private final BootstrapManager fBootstrapManager;

    /**
     * Static and shared by every instance, these stay null until initCachesIfRequired assigns
     * them.
     */
    private static Cache<String, ICSUMCachedConfig> gConfigCache = null;
    private static Cache<String, ICSUMCachedSpaceGroups> gSpaceGroupCache = null;
    private static Cache<String, ICSUMCachedUserAuthDlgGroups> gDlgUserAuthGroupsCache = null;
    private static Cache<String, ICSUMCachedEncryptionStatus> gEncryptionStatusCache = null;

    private int fMaxGroupsPerCacheEntry; // The max number of user groups that will be retrieved from Confluence & stored in the cache for a particular space

    /**
     * Only stores the dependencies; no cache exists until initCachesIfRequired is called.
     */
    @Autowired
    public DefaultCSUMCacheManagerImpl(final ICSUMActiveObjectService aos,
    		@ComponentImport final CacheManager cacheManager,
    		@ComponentImport final UserAccessor userAccessor,
    		final SpacePermissionManager spacePermissionManager,
    		@ComponentImport final SpaceManager spaceManager,
    		@ComponentImport final BootstrapManager bootstrapManager
	) {
        fCao = aos;
        fConfluenceCacheManager = cacheManager;
        fUserAccessor = userAccessor;
        fSpacePermissionManager = spacePermissionManager;
        fSpaceManager = spaceManager;
        fBootstrapManager = bootstrapManager;
    }

    @Override
    public void initCachesIfRequired() {
        if (!DefaultCSUMCacheManagerImpl.gInitialized) {
            LOG.debug("cacheInit()");
            // Read before any cache is built, because the space-group loader and that cache's
            // entry limit both need it.
            fMaxGroupsPerCacheEntry = getCacheEntryGroupMaximum();

            final CSUMConfigCacheLoader csumConfigCacheLoader = new CSUMConfigCacheLoader(fCao);
            // Each cache is named after an interface class plus ".cache". Remote caches replicated
            // by invalidation make other cluster nodes drop their copy and reload it through the
            // loader, rather than receiving the new value. One entry is enough because only
            // IGNORED_KEY is ever used.
            gConfigCache = fConfluenceCacheManager.getCache(ICSUMCachedConfig.class.getName() + CACHE_EXTENSION_STRING,
            		csumConfigCacheLoader,
            		new CacheSettingsBuilder()
            			.remote()
            			.replicateViaInvalidation()
            			.replicateAsynchronously()
            			.maxEntries(1)
            			.expireAfterAccess(CONFIG_CACHE_DEFAULT_EXPIRY, TimeUnit.HOURS)
            			.flushable()
            			.build());
            
            // The loader gets this manager and the group cap, so it can limit how many groups it
            // loads for one space.
            final CSUMSpaceGroupCacheLoader csumSpaceGroupCacheLoader = new CSUMSpaceGroupCacheLoader(fCao, this, fMaxGroupsPerCacheEntry, fUserAccessor, fSpaceManager, fSpacePermissionManager);
            // The group cap is also this cache's entry limit, so it bounds how many spaces are
            // held at once.
            gSpaceGroupCache = fConfluenceCacheManager.getCache(ICSUMCachedSpaceGroups.class.getName() + CACHE_EXTENSION_STRING,
            		csumSpaceGroupCacheLoader, 
            		new CacheSettingsBuilder()
            			.remote()
            			.replicateViaInvalidation()
            			.replicateAsynchronously()
            			.maxEntries(fMaxGroupsPerCacheEntry)
            			.expireAfterAccess(SPACE_CACHE_DEFAULT_EXPIRY, TimeUnit.HOURS)
            			.flushable()
            			.build());
            
            final CSUMAuthUserCacheLoader csumAuthUserCacheLoader = new CSUMAuthUserCacheLoader(fCao, fUserAccessor);
            // Holds up to 1000 users, and each entry expires five minutes after its last access,
            // so delegation changes show up within that window even without an explicit
            // invalidation.
            gDlgUserAuthGroupsCache = fConfluenceCacheManager.getCache(ICSUMCachedDlgGroup.class.getName() + CACHE_EXTENSION_STRING,
            		csumAuthUserCacheLoader, 
            		new CacheSettingsBuilder()
            			.remote()
            			.replicateViaInvalidation()
            			.replicateAsynchronously()
            			.maxEntries(1000)
            			.expireAfterAccess(AUTH_CACHE_DEFAULT_EXPIRY, TimeUnit.MINUTES)
            			.flushable()
            			.build());
            
            final CSUMCachedEncryptionStatusLoader csumCachedEncryptionStatusLoader = new CSUMCachedEncryptionStatusLoader(fBootstrapManager);
            gEncryptionStatusCache = fConfluenceCacheManager.getCache(ICSUMCachedEncryptionStatus.class.getName() + CACHE_EXTENSION_STRING,
            		csumCachedEncryptionStatusLoader, 
            		new CacheSettingsBuilder()
            			.remote()
            			.replicateViaInvalidation()
            			.replicateAsynchronously()
            			.maxEntries(1)
            			.expireAfterAccess(ENCRYPTION_STATUS_CACHE_EXPIRY, TimeUnit.HOURS)
            			.flushable()
            			.build());
            
            // Set only after all four caches exist. If any getCache call throws, the flag stays
            // false and the next call retries the whole setup.
            DefaultCSUMCacheManagerImpl.gInitialized = true;
        }
    }

    /**
     * Completely flush and reset all caches. Heavy-weight function.
     */
    @Override
    public void flushAll() {
        // Each step checks its own cache for null, so flushing before initialization does nothing
        // rather than failing.
        invalidateCachedConfig();
        invalidateAllSpaceGroups();
        invalidateDlgGroupsForAllUsers();
        invalidateCachedEncryptionStatus();

        LOG.debug("flushAll() complete");
    }

    /**
     * Retrieve the config from the cache. If null, retrieve the config from the database and
     * update the cache.
     */
	@Override
    public ICSUMCachedConfig getCachedConfig() {
        ICSUMCachedConfig cachedConfig = null;
        // Before initialization this returns null instead of throwing.
        if (gConfigCache != null) {
            cachedConfig = gConfigCache.get(DefaultCSUMCacheManagerImpl.IGNORED_KEY);
        }
        return cachedConfig;
    }
    
	@Override
    public void invalidateCachedConfig() {
        // Skips removeAll when the cache is already empty.
        if (gConfigCache != null && !gConfigCache.getKeys().isEmpty()) {
            gConfigCache.removeAll();
        }
    }

    @Override
    public int getCacheEntryGroupMaximum() {
        // A non-zero value was cached by initCachesIfRequired; zero means it was not set on this
        // instance, or the setting itself parsed to zero.
        if (fMaxGroupsPerCacheEntry != 0) {
            return fMaxGroupsPerCacheEntry;
        }

        int ret = DefaultCSUMCacheManagerImpl.SYS_VAR_GROUP_MAX_DEFAULT;
        String envVar = null;
        String sysProp = null;

        try {
            envVar = System.getenv(DefaultCSUMCacheManagerImpl.SYS_VAR_GROUP_MAX);
            sysProp = System.getProperty(DefaultCSUMCacheManagerImpl.SYS_VAR_GROUP_MAX);
        } catch (final Exception e) {
            LOG.error("Exception occurred while retrieving CSUM system property", e);
        }

        try {
            // The environment variable wins over the system property. If it is present but not a
            // number, the default is returned without trying the property: env "abc" with property
            // "500" gives 1000.
            if (envVar != null) {
                ret = Integer.parseInt(envVar);
            } else if (sysProp != null) {
                ret = Integer.parseInt(sysProp);
            }
        } catch (final NumberFormatException nfe) {
            LOG.error("Could not parse int for sys property: " + DefaultCSUMCacheManagerImpl.SYS_VAR_GROUP_MAX);
        }

        return ret;
    }

    @Override
    public String[] getCachedSpaceGroups(final Space space) {
        // Callers get an empty array, never null, when the space has no entry or no groups.
        String[] ret = ArrayUtils.EMPTY_STRING_ARRAY;
        // Keying by the lower-case space key makes differently cased keys share one entry.
        final ICSUMCachedSpaceGroups entry = gSpaceGroupCache.get(space.getLowerKey());

        if (entry != null) {
            final String[] val = entry.getSpaceGroups();

            if (val != null && val.length > 0) {
                ret = val;
            }
        }

        return ret;
    }

    @Override
    public String[] getPagedSpaceGroups(final Space space, final int maxGroupRetrieval, final int offset, final String searchVal) {
        String[] ret = ArrayUtils.EMPTY_STRING_ARRAY;
        final ICSUMCachedSpaceGroups entry = gSpaceGroupCache.get(space.getLowerKey());

        if (entry == null) {
            return ret;
        }

        // With search text, paging runs over the matches rather than over all groups.
        if (searchVal != null && !searchVal.isEmpty()) {
			// Collects only enough matches to cover the page. For offset 20 and 10 rows, the first
			// 30 matches are gathered and elements 20 to 29 are kept; with only 25 matches, 20 to
			// 24 are kept.
			ret = findPagedGroups(offset + maxGroupRetrieval, searchVal, ret, entry);
			// When fewer matches than the offset exist, subarray returns an empty array.
			ret = ArrayUtils.subarray(ret, offset, ret.length);
		} else {
			// Without search text, the cached entry does the paging itself.
			final String[] val = entry.getPagedSpaceGroups(maxGroupRetrieval, offset);
			if (val != null && val.length > 0) {
				ret = val;
			}
		}

        return ret;
    }

	/**
	 * Scans the space's groups in cached order with a case-sensitive contains and stops once
	 * maxGroupRetrieval matches are held; a limit of 0 yields an empty array. When the space has
	 * no groups, the ret passed in is returned unchanged.
	 */
	private String[] findPagedGroups(final int maxGroupRetrieval, final String searchVal, String[] ret, final ICSUMCachedSpaceGroups entry) {
		final String[] val = entry.getSpaceGroups();

		if (val != null && val.length > 0) {
			final List<String> filteredGroups = new ArrayList<String>();
			for (final String group : val) {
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
    public void invalidateAllSpaceGroups() {
        if (gSpaceGroupCache != null && !gSpaceGroupCache.getKeys().isEmpty()) {
            gSpaceGroupCache.removeAll();
        }
    }

    @Override
    public void invalidateSpaceGroups(final Space space) {
        // Drops one space's entry, so its next lookup reloads through the loader.
        gSpaceGroupCache.remove(space.getLowerKey());
    }

    /**
     * Retrieve the current user's delegated group entries from the cache; if not in the cache, retrieve them from the database and update the cache.
     */
    @Override
    public String[] getDlgGroupsForUser(final ConfluenceUser user, final String groupNameFilter) {
        // An empty array, not null, is returned for a null user or a missing cache entry.
        String[] result = new String[0];

        if (user != null) {
            // Keyed by the user key's string value; a miss calls the loader, which reads the
            // user's delegated groups.
            final ICSUMCachedUserAuthDlgGroups dlgGroupsCacheEntry = gDlgUserAuthGroupsCache.get(user.getKey().getStringValue());
            if (dlgGroupsCacheEntry != null) {
                final List<String> stringDlgGroups = new ArrayList<String>();
                final CSUMCachedDlgGroup[] dlgGroups = dlgGroupsCacheEntry.getDelegatedGroups();
                for (final CSUMCachedDlgGroup dlgGroup : dlgGroups) {
                    final String groupName = dlgGroup.getGroupName();
                    // A group is kept if its name is empty, if the filter is empty, or if the
                    // upper-cased name contains the upper-cased filter. For example, filter "dev"
                    // keeps "Team-DEV".
                    if (!StringUtils.isNotEmpty(groupName) || !StringUtils.isNotEmpty(groupNameFilter) || groupName.toUpperCase().contains(groupNameFilter.toUpperCase())) {
                        try {
                            // Each kept group is serialized to a string. A null result or a
                            // JAXBException drops only that group, so one bad entry does not empty
                            // the whole result.
                            final String stringDlgGroup = DlgEntryXmlStrConv.beanToString(dlgGroup);
                            if (stringDlgGroup != null) {
                                stringDlgGroups.add(stringDlgGroup);
                            }
                        } catch (final JAXBException e) {
                            LOG.error("JAXBException when converting cached delegated group entry to String", e);
                        }
                    }
                }
                result = stringDlgGroups.toArray(new String[0]);
            }
        }

        return result;
    }

    /**
     * Retrieve the current user's delegated group entries from the cache; if not in the cache, retrieve them from the database and update the cache.
     */
    @Override
    public String[] getDlgGroupNamesForUser(final ConfluenceUser user, final String groupNameFilter) {
        String[] result = new String[0];

        if (user != null) {
            final ICSUMCachedUserAuthDlgGroups dlgGroupsCacheEntry = gDlgUserAuthGroupsCache.get(user.getKey().getStringValue());
            if (dlgGroupsCacheEntry != null) {
                final List<String> stringDlgGroups = new ArrayList<String>();
                final CSUMCachedDlgGroup[] dlgGroups = dlgGroupsCacheEntry.getDelegatedGroups();
                for (final CSUMCachedDlgGroup dlgGroup : dlgGroups) {
                    final String groupName = dlgGroup.getGroupName();
                    // Same keep rule as getDlgGroupsForUser but returns bare names, so a group
                    // with a null name is added to the result as null.
                    if (groupName == null || groupName.isEmpty() ||
                            (groupNameFilter == null || groupNameFilter.isEmpty() || groupName.toUpperCase().contains(groupNameFilter.toUpperCase()))
                    ) {
                        stringDlgGroups.add(groupName);
                    }
                }
                result = stringDlgGroups.toArray(new String[0]);
            }
        }

        return result;
    }

    /**
     * Paged equivalent of getDlgGroupNamesForUser.
     */
    @Override
    public String[] getPagedDlgGroupNamesForUser(final ConfluenceUser user, int maxRows, final int offset, final String groupNameFilter) {
        String[] result = new String[0];

        // Filters the full list first and then slices it, so offsets count filtered names.
        final String[] initialArrayOfDlgGroups = getDlgGroupNamesForUser(user, groupNameFilter);
        final int initialArrayOfDlgGroupsLength = initialArrayOfDlgGroups.length;

        // An offset at or past the end gives an empty array.
        if (initialArrayOfDlgGroupsLength > offset) {
            // Shortens the page at the end of the list. With 25 names, offset 20 and 10 rows,
            // maxRows becomes 5 and elements 20 to 24 are copied.
            if (initialArrayOfDlgGroupsLength < (offset + maxRows)) {
                maxRows = initialArrayOfDlgGroupsLength - offset;
            }
            result = Arrays.copyOfRange(initialArrayOfDlgGroups, offset, offset + maxRows);
        }

        return result;
    }


    /**
     * Paged equivalent of getDlgGroupsForUser.
     */
    @Override
    public String[] getPagedDlgGroupsForUser(final ConfluenceUser user, int maxRows, final int offset, final String groupNameFilter) {
        String[] result = new String[0];

        // Same slicing as getPagedDlgGroupNamesForUser, applied to the serialized entries.
        final String[] initialArrayOfDlgGroups = getDlgGroupsForUser(user, groupNameFilter);
        final int initialArrayOfDlgGroupsLength = initialArrayOfDlgGroups.length;

        if (initialArrayOfDlgGroupsLength > offset) {
            if (initialArrayOfDlgGroupsLength < (offset + maxRows)) {
                maxRows = initialArrayOfDlgGroupsLength - offset;
            }
            result = Arrays.copyOfRange(initialArrayOfDlgGroups, offset, offset + maxRows);
        }

        return result;
    }
    
    @Override
    public void invalidateDlgGroupsForAllUsers() {
        // Skips removeAll when the cache is missing or already empty.
        if (gDlgUserAuthGroupsCache != null && !gDlgUserAuthGroupsCache.getKeys().isEmpty()) {
            gDlgUserAuthGroupsCache.removeAll();
        }
    }

    @Override
    public void invalidateDlgGroupsForUser(final ConfluenceUser user) {
        // A null user or a null key removes nothing.
        if (user != null) {
            final UserKey userKey = user.getKey();
            if (userKey != null) {
                gDlgUserAuthGroupsCache.remove(userKey.getStringValue());
            }
        }
    }

    @Override
	public ICSUMCachedEncryptionStatus getCachedEncryptionStatus() {
        ICSUMCachedEncryptionStatus cachedEncryptionStatus = null;
        // Before initialization this returns null instead of throwing.
        if (gEncryptionStatusCache != null) {
            cachedEncryptionStatus = gEncryptionStatusCache.get(DefaultCSUMCacheManagerImpl.IGNORED_KEY);
        }
        return cachedEncryptionStatus;
    }

    @Override
    public void invalidateCachedEncryptionStatus() {
        if (gEncryptionStatusCache != null) {
            // Unlike the other cache-wide invalidations, this one calls removeAll without first
            // checking whether the cache is empty.
            gEncryptionStatusCache.removeAll();
        }
    }
}
