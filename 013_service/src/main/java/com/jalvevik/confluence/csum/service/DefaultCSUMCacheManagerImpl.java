/*
 * Creates and serves three cluster-replicated Confluence caches: one plugin configuration entry,
 * the groups for each space, and each user's delegated groups. Each cache gets a loader that fills
 * it on a miss, so the getters here only read, filter and page what the loaders return. The cache
 * handles and the init flag are static, so every instance shares the caches that
 * initCachesIfRequired creates. getCachedConfig and the invalidate-all methods allow a cache that
 * was never created. The space-group and per-user lookups and removals need initCachesIfRequired
 * to have run first.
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

@Component
public class DefaultCSUMCacheManagerImpl implements ICSUMCacheManager {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultCSUMCacheManagerImpl.class);
	/**
	 * Set once all three caches exist. Because it is static, any later instance skips the setup
	 * and reuses the shared caches.
	 */
	private static boolean gInitialized = false;
	private static final int CONFIG_CACHE_DEFAULT_EXPIRY = 24;
	private static final int SPACE_CACHE_DEFAULT_EXPIRY = 12;
	private static final int AUTH_CACHE_DEFAULT_EXPIRY = 5;
	/**
	 * Fallback for the group maximum, and also the entry limit of the delegated-group cache.
	 */
	private static final int SYS_VAR_GROUP_MAX_DEFAULT = 1000;
	private static final String CACHE_EXTENSION_STRING = ".cache";
	private static final String SYS_VAR_GROUP_MAX = "csum.cache.group.max";
	private final ICSUMActiveObjectService fCao;
	
	//Confluence components
	private final CacheManager fConfluenceCacheManager;
	private final UserAccessor fUserAccessor;
	private final SpacePermissionManager fSpacePermissionManager;
	private final SpaceManager fSpaceManager;
	
	//Actual caches, shared by all instances
	private static Cache<String, ICSUMCachedConfig> gConfigCache;
	private static Cache<String, ICSUMCachedSpaceGroups> gSpaceGroupCache;
	private static Cache<String, ICSUMCachedUserAuthDlgGroups> gDlgUserAuthGroupsCache;

	//lazy fetch on first use
	private int fMaxGroupsPerCacheEntry;

	@Autowired
	public DefaultCSUMCacheManagerImpl(ICSUMActiveObjectService aos, @ComponentImport CacheManager cacheManager,
			@ComponentImport UserAccessor userAccessor, SpacePermissionManager spacePermissionManager,
			@ComponentImport SpaceManager spaceManager) {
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

			// Read before the loaders are built, because the space-group loader and the
			// space-group cache size both take this value.
			fMaxGroupsPerCacheEntry = getCacheEntryGroupMaximum();

		    final CSUMConfigCacheLoader csumConfigCacheLoader = new CSUMConfigCacheLoader(fCao);
			// maxEntries(1) keeps a single configuration entry. Its key carries no meaning (see
			// getCachedConfig).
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
		    
			// The loader gets this manager as well as the group limit, so loading can call back
			// into it.
			final CSUMSpaceGroupCacheLoader csumSpaceGroupCacheLoader = new CSUMSpaceGroupCacheLoader(fCao, this, fMaxGroupsPerCacheEntry, fUserAccessor, 
					fSpaceManager, fSpacePermissionManager);
			// The same group limit also caps how many space entries this cache holds.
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
			// Named after ICSUMCachedDlgGroup, but it stores ICSUMCachedUserAuthDlgGroups keyed by
			// user key string. Entries expire after five minutes without access.
			gDlgUserAuthGroupsCache = fConfluenceCacheManager.getCache(ICSUMCachedDlgGroup.class.getName() + CACHE_EXTENSION_STRING,
					csumAuthUserCacheLoader,
					new CacheSettingsBuilder()
						.remote()
						.replicateViaInvalidation()
						.replicateAsynchronously()
						.maxEntries(SYS_VAR_GROUP_MAX_DEFAULT)
						.expireAfterAccess(AUTH_CACHE_DEFAULT_EXPIRY, TimeUnit.MINUTES)
						.flushable()
						.build());

			gInitialized = true;
		}
	}

	@Override
	public void flushAll() {
		invalidateCachedConfig();
		invalidateAllSpaceGroups();
		invalidateDlgGroupsForAllUsers();
		LOG.debug("flushAll() complete");
	}

	@Override
	public ICSUMCachedConfig getCachedConfig() {
		ICSUMCachedConfig cachedConfig = null;
		if (gConfigCache != null) {
			// The key is a fixed placeholder because the cache holds one entry. On a miss the
			// cache's loader supplies the value.
			cachedConfig = gConfigCache.get("ignored");
		}
		return cachedConfig;
	}

	@Override
	public void invalidateCachedConfig() {
		// removeAll only runs when some key is present. An uninitialised or empty cache is left
		// alone.
		if (gConfigCache != null && !gConfigCache.getKeys().isEmpty()) {
			gConfigCache.removeAll();
		}
	}

	@Override
	public int getCacheEntryGroupMaximum() {
		// A configured value of 0 can never be stored as a result, so it is read again on each
		// call.
		if (fMaxGroupsPerCacheEntry != 0) {
			return fMaxGroupsPerCacheEntry;
		}
		int ret = SYS_VAR_GROUP_MAX_DEFAULT;
		String envVar = null;
		String sysProp = null;
		try {
			envVar = System.getenv(SYS_VAR_GROUP_MAX);
			sysProp = System.getProperty(SYS_VAR_GROUP_MAX);
		} catch (Exception e) {
			LOG.error("Exception occurred while retrieving CSUM system property", e);
		}
		try {
			// The environment variable wins over the system property: env "500" with property
			// "2000" gives 500. If the chosen text fails to parse, parseInt throws before
			// assigning, so ret stays 1000. A bad environment variable does not fall back to the
			// property.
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
	public String[] getCachedSpaceGroups(Space space) {
		String[] ret = ArrayUtils.EMPTY_STRING_ARRAY;
		// Keyed by the space's lower-case key, so keys differing only in case share one entry. An
		// empty or null group list becomes an empty array.
		ICSUMCachedSpaceGroups entry = gSpaceGroupCache.get(space.getLowerKey());
		if (entry != null) {
			String[] val = entry.getSpaceGroups();
			if ((val != null) && (val.length > 0)) {
				ret = val;
			}
		}
		return ret;
	}

	@Override
	public String[] getPagedSpaceGroups(Space space, int maxGroupRetrieval, int offset, String searchVal) {
		String[] ret = ArrayUtils.EMPTY_STRING_ARRAY;

		ICSUMCachedSpaceGroups entry = gSpaceGroupCache.get(space.getLowerKey());

		if (entry != null) {
			// Filter the space groups in memory, rather than just using the getPagedSpaceGroups method of
			// ICSUMCachedSpaceGroups
			if ( (searchVal != null) && (!searchVal.isEmpty())) {
				// Gathers offset+max matches, then drops the first offset of them. For example,
				// offset 20, max 10 and "dev" collect up to 30 groups containing "dev" and keep
				// items 20 to 29. With fewer than 20 matches, Math.min gives an empty array. The
				// match is case-sensitive.
				ret = findPagedGroups(offset + maxGroupRetrieval, searchVal, ret, entry);
				ret = Arrays.copyOfRange(ret, Math.min(offset, ret.length), ret.length);
			} else {
				String[] val = entry.getPagedSpaceGroups(maxGroupRetrieval, offset);

				if ((val != null) && (val.length > 0)) {
					ret = val;
				}
			}
		}
		return ret;
	}

	/**
	 * Goes through the groups in cached order and stops once the cap is reached, so a cap of 0
	 * yields an empty array. If the entry has no groups, the ret passed in is returned unchanged.
	 */
	private String[] findPagedGroups(int maxGroupRetrieval, String searchVal, String[] ret, ICSUMCachedSpaceGroups entry) {
		String[] val = entry.getSpaceGroups();
		if ((val != null) && (val.length > 0)) {
			List<String> filteredGroups = new ArrayList<String>();
			for (String group : val) {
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
	public void invalidateSpaceGroups(Space space) {
		gSpaceGroupCache.remove(space.getLowerKey());
	}

	@Override
	public String[] getDlgGroupsForUser(ConfluenceUser user) {
		String[] result = new String[0];

		String userKeyStr = user.getKey().getStringValue();

		ICSUMCachedUserAuthDlgGroups dlgGroupsCacheEntry = gDlgUserAuthGroupsCache.get(userKeyStr);

		if (dlgGroupsCacheEntry != null) {
			// Sized by the entry's reported total. A group whose conversion fails or returns null
			// does not advance index, which leaves null slots at the end.
			String[] stringDlgGroups = new String[dlgGroupsCacheEntry.getTotalDelegatedGroups()];
			CSUMCachedDlgGroup[] dlgGroups = dlgGroupsCacheEntry.getDelegatedGroups();
			int index = 0;
			for (CSUMCachedDlgGroup dlgGroup : dlgGroups) {
				try {
					// Each group bean is turned into a string with the JAXB-based converter. A
					// JAXBException is logged and that group is skipped rather than ending the
					// loop.
					String stringDlgGroup = DlgEntryXmlStrConv.beanToString(dlgGroup);
					if (stringDlgGroup != null) {
						stringDlgGroups[index] = stringDlgGroup;
						index++;
					}
				} catch (JAXBException e) {
					LOG.error("JAXBException when converting cached delegated group entry to String", e);
				}
			}
			result = stringDlgGroups;
		}

		return result;
	}

	@Override
	public String[] getPagedDlgGroupsForUser(ConfluenceUser user, int maxRows, int offset) {
	     String[] result = new String[0];
	     
	     String[] initialArrayOfDlgGroups = getDlgGroupsForUser(user);
	     
	     // Example: 25 groups, offset 20, maxRows 10. The copy from 20 holds 5, and copyOf keeps
	     // min(10, 5) = 5. An offset past the end gives an empty array.
	     String[] arrayFromOffset = Arrays.copyOfRange(initialArrayOfDlgGroups, Math.min(offset, initialArrayOfDlgGroups.length), initialArrayOfDlgGroups.length);
	     
	     result = Arrays.copyOf(arrayFromOffset, Math.min(maxRows, arrayFromOffset.length));
	     
	     return result;
	}
	
	@Override
	public int getTotalDlgGroupCountForUser(ConfluenceUser user) {
	     String userKeyStr = user.getKey().getStringValue();
	     
	     ICSUMCachedUserAuthDlgGroups dlgGroupsCacheEntry = gDlgUserAuthGroupsCache.get(userKeyStr);
	     
	     // Returns the total the entry reports, not the length of the converted array.
	     return (dlgGroupsCacheEntry != null) ? dlgGroupsCacheEntry.getTotalDelegatedGroups() : 0;
	}

	@Override
	public int getFilteredDlgGroupCountForUser(ConfluenceUser user, String searchVal) {
	     int result = 0;
	     
	     String userKeyStr = user.getKey().getStringValue();
	     
	     ICSUMCachedUserAuthDlgGroups dlgGroupsCacheEntry = gDlgUserAuthGroupsCache.get(userKeyStr);
	     
	     if (dlgGroupsCacheEntry != null) {
	    	 CSUMCachedDlgGroup[] dlgGroups = dlgGroupsCacheEntry.getDelegatedGroups();
	    	 
	    	 for(CSUMCachedDlgGroup dlgGroup : dlgGroups) {
	    		 String dlgGroupName = dlgGroup.getGroupName();
	    		 // Blank names are never counted. The match is a case-sensitive substring test on
	    		 // the raw group name, not on the converted string.
	    		 if ( StringUtils.isNotEmpty(dlgGroupName) && (dlgGroupName.contains(searchVal)) ) {
	    			 result++;
	    		 }
	    	 }
	     }
	     
	     return result;
	}

	
	@Override
	public void invalidateDlgGroupsForAllUsers() {
		if (gDlgUserAuthGroupsCache != null && !gDlgUserAuthGroupsCache.getKeys().isEmpty()) {
			gDlgUserAuthGroupsCache.removeAll();
		}
	}

	@Override
	public void invalidateDlgGroupsForUser(ConfluenceUser user) {
		// A null user or null key is ignored here, while the getters call user.getKey() without
		// checking.
		if (user != null) {
			UserKey userKey = user.getKey();
			if (userKey != null) {
				gDlgUserAuthGroupsCache.remove(userKey.getStringValue());
			}
		}
	}
}
