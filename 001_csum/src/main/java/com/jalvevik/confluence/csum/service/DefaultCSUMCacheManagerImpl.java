/*
 * Holds three shared caches from the Confluence cache manager (plugin configuration, per-space
 * group lists and per-user delegated groups), each filled on a miss by its loader class and
 * cleared per key or in full. initCachesIfRequired must run before the lookups: it resolves the
 * per-entry group maximum, builds the loaders from the injected services and registers each cache
 * once, guarded by a static flag shared across instances. Space reads are keyed by
 * space.getLowerKey() and user reads by the user key's string value. The paged variants cut the
 * cached arrays down by count and offset or by a search substring, and flushAll chains the three
 * full invalidations.
 */
package com.jalvevik.confluence.csum.service;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.security.SpacePermissionManager;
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
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedSpaceGroups;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedUserAuthDlgGroups;
import com.jalvevik.confluence.csum.service.loader.CSUMAuthUserCacheLoader;
import com.jalvevik.confluence.csum.service.loader.CSUMConfigCacheLoader;
import com.jalvevik.confluence.csum.service.loader.CSUMSpaceGroupCacheLoader;
import com.jalvevik.confluence.csum.util.DlgEntryXmlStrConv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This is a wrapper around the built in Confluence caching utility. We are simply providing the logic around how
 *  CSUM caches are utilized and updated.
 *  <p>
 *  Configuration {@link ICSUMCachedConfig}, space groups {@link ICSUMCachedSpaceGroups} and delegated groups {@link ICSUMCachedDlgGroup}
 *  are cached with an eviction policy which expires entries after a set period without access, and can be flushed explicitly.
 *   
 */
@Component
public class DefaultCSUMCacheManagerImpl implements ICSUMCacheManager {
	private final static Logger LOG = LoggerFactory.getLogger(DefaultCSUMCacheManagerImpl.class);
	/**
	 * Static, so once any instance has built the caches, later calls on this or any other instance
	 * skip setup.
	 */
	private static boolean gInitialized = false;

	// expiry value in hours for the custom user-defined configuration cache content
	private static final int CONFIG_CACHE_DEFAULT_EXPIRY = 24;
	/**
	 * Space-group entries expire after 12 hours without access.
	 */
	private static final int SPACE_CACHE_DEFAULT_EXPIRY = 12;
	/**
	 * Delegated-group entries expire after this many minutes without access, not hours.
	 */
	private static final int AUTH_CACHE_DEFAULT_EXPIRY = 5;
	/**
	 * Fallback per-entry group maximum when neither the environment variable nor the system
	 * property yields a number; also the fixed maximum entry count of the delegated-group cache.
	 */
	private static final int SYS_VAR_GROUP_MAX_DEFAULT = 1000;
	private static final String CACHE_EXTENSION_STRING = ".cache";

	/**
	 * Read both as an environment variable and as a JVM system property by
	 * getCacheEntryGroupMaximum.
	 */
	private final static String SYS_VAR_GROUP_MAX = "csum.cache.group.max";
	private final ICSUMActiveObjectService fCao;
	private final CacheManager fConfluenceCacheManager;
	private final UserAccessor fUserAccessor;
	private final SpacePermissionManager fSpacePermissionManager;
	private final SpaceManager fSpaceManager;

	/**
	 * Static cache handles, shared across instances and null until initCachesIfRequired runs.
	 */
	private static Cache<String, ICSUMCachedConfig> gConfigCache;
	private static Cache<String, ICSUMCachedSpaceGroups> gSpaceGroupCache;
	private static Cache<String, ICSUMCachedUserAuthDlgGroups> gDlgUserAuthGroupsCache;
	/**
	 * Zero means not yet resolved; once set during initialisation it is the space-group cache's
	 * maximum entry count and is also handed to that cache's loader.
	 */
	private int fMaxGroupsPerCacheEntry;

	/**
	 * This constructor is automatically called from Spring
	 * 
	 * @param aos
	 *            {@link ICSUMActiveObjectService}
	 * @param cacheManager
	 *            Confluence cache manager
	 * @param userAccessor
	 *            {@link UserAccessor}
	 * @param spacePermissionManager
	 *            {@link SpacePermissionManager}
	 * @param spaceManager
	 *            {@link SpaceManager}
	 */
	@Autowired
	public DefaultCSUMCacheManagerImpl(final ICSUMActiveObjectService aos, @ComponentImport final CacheManager cacheManager, @ComponentImport final UserAccessor userAccessor, final SpacePermissionManager spacePermissionManager,
			@ComponentImport final SpaceManager spaceManager) {
		fCao = aos;
		fConfluenceCacheManager = cacheManager;
		fUserAccessor = userAccessor;
		fSpacePermissionManager = spacePermissionManager;
		fSpaceManager = spaceManager;
	}

	@Override
	public void initCachesIfRequired() {
		if (!gInitialized) {
			LOG.debug("cacheInit()");
			// retrieve or re-set the maximum groups for cache entry
			// variable
			fMaxGroupsPerCacheEntry = getCacheEntryGroupMaximum();

			// Config cache
			final CSUMConfigCacheLoader csumConfigCacheLoader = new CSUMConfigCacheLoader(fCao);
			// The cache name is the class name plus ".cache"; settings ask for cluster replication
			// by asynchronous invalidation, a single entry, 24 hours idle expiry and flushability.
			gConfigCache = fConfluenceCacheManager.getCache(ICSUMCachedConfig.class.getName() + CACHE_EXTENSION_STRING, csumConfigCacheLoader,
					new CacheSettingsBuilder().remote().replicateViaInvalidation().replicateAsynchronously().maxEntries(1).expireAfterAccess(CONFIG_CACHE_DEFAULT_EXPIRY, TimeUnit.HOURS).flushable().build());

			// Space group cache
			final CSUMSpaceGroupCacheLoader csumSpaceGroupCacheLoader = new CSUMSpaceGroupCacheLoader(fCao, this, fMaxGroupsPerCacheEntry, fUserAccessor, fSpaceManager, fSpacePermissionManager);
			// The loader gets a reference to this manager along with the group maximum and the
			// user, space and permission services.
			gSpaceGroupCache = fConfluenceCacheManager.getCache(ICSUMCachedSpaceGroups.class.getName() + CACHE_EXTENSION_STRING, csumSpaceGroupCacheLoader,
					new CacheSettingsBuilder().remote().replicateViaInvalidation().replicateAsynchronously().maxEntries(fMaxGroupsPerCacheEntry).expireAfterAccess(SPACE_CACHE_DEFAULT_EXPIRY, TimeUnit.HOURS)
							.flushable().build());

			// User auth group cache
			final CSUMAuthUserCacheLoader csumAuthUserCacheLoader = new CSUMAuthUserCacheLoader(fCao, fUserAccessor);
			// Up to SYS_VAR_GROUP_MAX_DEFAULT entries with five-minute idle expiry, independent of
			// the configured group maximum.
			gDlgUserAuthGroupsCache = fConfluenceCacheManager.getCache(ICSUMCachedDlgGroup.class.getName() + CACHE_EXTENSION_STRING, csumAuthUserCacheLoader,
					new CacheSettingsBuilder().remote().replicateViaInvalidation().replicateAsynchronously().maxEntries(SYS_VAR_GROUP_MAX_DEFAULT).expireAfterAccess(AUTH_CACHE_DEFAULT_EXPIRY, TimeUnit.MINUTES)
							.flushable().build());
			// Set last, so an exception from any getCache call leaves the flag false and the next
			// call repeats the whole setup.
			gInitialized = true;
		}

	}

	@Override
	public void flushAll() {
		// Configuration cache flush
		invalidateCachedConfig();

		// Space group cache flush
		invalidateAllSpaceGroups();
		// Delegated AD user groups.
		invalidateDlgGroupsForAllUsers();
		LOG.debug("flushAll() complete");
	}

	@Override
	public ICSUMCachedConfig getCachedConfig() {
		// Only one entry in the configuration cache
		final String key = "ignored";
		// Returns null if initCachesIfRequired has not run; otherwise the same constant key is
		// used on every lookup, so the one allowed entry is hit and a miss goes to the config
		// loader.
		ICSUMCachedConfig cachedConfig = null;
		if (gConfigCache != null) {
			cachedConfig = gConfigCache.get(key);
		}
		return cachedConfig;
	}

	@Override
	public void invalidateCachedConfig() {
		if (gConfigCache != null) {
			// removeAll is issued only when keys exist; the other two full invalidations use the
			// same guard.
			if (!gConfigCache.getKeys().isEmpty()) {
				gConfigCache.removeAll();
			}
		}
	}

	@Override
	public int getCacheEntryGroupMaximum() {

		// once it's set or cached, don't re-fetch it
		if (fMaxGroupsPerCacheEntry != 0) {
			return fMaxGroupsPerCacheEntry;
		}

		// The default of 1000 survives when neither source is set or parsing fails.
		int ret = SYS_VAR_GROUP_MAX_DEFAULT;
		String envVar = null;
		String sysProp = null;

		// Either lookup can throw, for example a SecurityException under a security manager; the
		// error is logged and the values stay null, leaving the default.
		try {
			envVar = System.getenv(SYS_VAR_GROUP_MAX);
			sysProp = System.getProperty(SYS_VAR_GROUP_MAX);
		} catch (final Exception e) {
			LOG.error("Exception occurred while retrieving CSUM system property", e);
		}

		try {
			// The environment variable wins and the property is read only when the variable is
			// absent, e.g. env "500" with property "2000" gives 500; an unparseable environment
			// value falls back to 1000, not to the property.
			if (envVar != null) {
				ret = Integer.parseInt(envVar);
			} else {
				if (sysProp != null) {
					ret = Integer.parseInt(sysProp);
				}
			}
		} catch (final NumberFormatException nfe) {
			LOG.error("Could not parse int for sys property: " + SYS_VAR_GROUP_MAX);
		}

		return ret;
	}

	@Override
	public String[] getCachedSpaceGroups(final Space space) {
		String[] ret = ArrayUtils.EMPTY_STRING_ARRAY;
		// Requires initialised caches; the lookup by lower key loads the entry through the
		// space-group loader on a miss.
		final ICSUMCachedSpaceGroups entry = gSpaceGroupCache.get(space.getLowerKey());
		if (entry != null) {
			final String[] val = entry.getSpaceGroups();
			// Null and empty group arrays both leave the shared empty array, so callers never
			// receive null.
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
		// without a search value a page of the cached groups is returned,
		// otherwise the cached groups containing the search value
		if (entry != null) {
			// Without a search value paging is delegated to the cached entry; with one,
			// findPagedGroups receives only the limit and the search value.
			if (searchVal == null || searchVal.isEmpty()) {
				final String[] val = entry.getPagedSpaceGroups(maxGroupRetrieval, offset);
				if (val != null && val.length > 0) {
					ret = val;
				}
			} else {
				ret = findPagedGroups(maxGroupRetrieval, searchVal, ret, entry);
			}
		}
		return ret;
	}

	/**
	 * Find matching groups given search substring
	 * @param maxGroupRetrieval
	 * @param searchVal
	 * @param ret
	 * @param entry
	 * @return matching groups, or ret if the entry has no groups
	 */
	private String[] findPagedGroups(final int maxGroupRetrieval, final String searchVal, String[] ret, final ICSUMCachedSpaceGroups entry) {
		// Matching is a case-sensitive substring test over the full cached array in stored order,
		// stopping once maxGroupRetrieval matches are held; e.g. limit 2, groups a-x, b-x, c-x and
		// search "x" give a-x, b-x, and a limit of 0 gives an empty array at the first check.
		final String[] val = entry.getSpaceGroups();
		if (val != null && val.length > 0) {
			final List<String> filteredGroups = new ArrayList();
			for (final String group : val) {
				if (filteredGroups.size() == maxGroupRetrieval) {
					break;
				}
				if(group.contains(searchVal)) {
					filteredGroups.add(group);
				}

			}
			// Yields an empty array when nothing matches; ret is returned unchanged only when the
			// entry has no groups.
			ret = filteredGroups.toArray(new String[0]);
		}
		return ret;
	}

	@Override
	public void invalidateAllSpaceGroups() {
		if (gSpaceGroupCache != null) {
			if (!gSpaceGroupCache.getKeys().isEmpty()) {
				gSpaceGroupCache.removeAll();
			}
		}
	}

	@Override
	public void invalidateSpaceGroups(final Space space) {
		// Drops one space's entry so the next read reloads it through the space-group loader.
		gSpaceGroupCache.remove(space.getLowerKey());
	}

	@Override
	public String[] getDlgGroupsForUser(final ConfluenceUser user, final String groupNameFilter) {
		String[] result = new String[] {};
		// The key's string form is the cache key, the same one invalidateDlgGroupsForUser removes.
		final String userKeyStr = user.getKey().getStringValue();
		final ICSUMCachedUserAuthDlgGroups dlgGroupsCacheEntry = gDlgUserAuthGroupsCache.get(userKeyStr);
		if (dlgGroupsCacheEntry != null) {
			final List<String> stringDlgGroups = new ArrayList();
			final CSUMCachedDlgGroup[] dlgGroups = dlgGroupsCacheEntry.getDelegatedGroups();
			for (final CSUMCachedDlgGroup dlgGroup : dlgGroups) {
				// A group passes when its name is empty, when the filter is empty, or when the
				// name contains the filter ignoring case; e.g. filter "dev" matches "Team-DEV",
				// and a nameless group is always included.
				final String groupName = dlgGroup.getGroupName();
				// if groupNameFilter is empty, don't filter any group
				if (!StringUtils.isNotEmpty(groupName) || !StringUtils.isNotEmpty(groupNameFilter)
						|| groupName.toUpperCase().contains(groupNameFilter.toUpperCase())) {
					try {
						// Each passing group is serialised by DlgEntryXmlStrConv; a null result or
						// a JAXBException drops only that group, the latter after logging.
						final String stringDlgGroup = DlgEntryXmlStrConv.beanToString(dlgGroup);
						if (stringDlgGroup != null) {
							stringDlgGroups.add(stringDlgGroup);
						}
					} catch (final JAXBException e) {
						LOG.error("JAXBException when converting cached delegated group entry to String", e);
					}
				}

			}
			// With no cache entry the result stays an empty array rather than null.
			result = stringDlgGroups.toArray(new String[0]);
		}
		return result;
	}

	@Override
	public String[] getPagedDlgGroupsForUser(final ConfluenceUser user, int maxRows, final int offset, final String groupNameFilter) {
		String[] result = new String[] {};
		// Paging runs over the filtered, serialised list, so the offset counts matching groups
		// only.
		final String[] initialArrayOfDlgGroups = getDlgGroupsForUser(user, groupNameFilter);
		final int initialArrayOfDlgGroupsLength = initialArrayOfDlgGroups.length;
		// An offset at or past the end yields an empty array; otherwise maxRows is clipped to what
		// remains, e.g. 10 groups, offset 8 and maxRows 5 give entries 8 and 9.
		if (initialArrayOfDlgGroupsLength > offset) {
			if (initialArrayOfDlgGroupsLength < offset + maxRows) {
				maxRows = initialArrayOfDlgGroupsLength - offset;
			}
			result = Arrays.copyOfRange(initialArrayOfDlgGroups, offset, offset + maxRows);
		}
		return result;

	}

	@Override
	public void invalidateDlgGroupsForAllUsers() {
		if (gDlgUserAuthGroupsCache != null) {
			if (!gDlgUserAuthGroupsCache.getKeys().isEmpty()) {
				gDlgUserAuthGroupsCache.removeAll();
			}
		}
	}

	@Override
	public void invalidateDlgGroupsForUser(final ConfluenceUser user) {
		// A null user or null key is ignored instead of failing.
		if (user != null) {
			final UserKey userKey = user.getKey();
			if (userKey != null) {
				gDlgUserAuthGroupsCache.remove(userKey.getStringValue());
			}

		}
	}
}
