package com.jalvevik.confluence.csum.service.loader;

import com.atlassian.cache.CacheLoader;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a CacheLoader implementation for loading a cache entry for Groups for a given Space
 * 
 */

public class CSUMSpaceGroupCacheLoader implements CacheLoader<String, ICSUMCachedSpaceGroups> {

	private static final Logger LOG = LoggerFactory.getLogger(CSUMSpaceGroupCacheLoader.class);
	private static final String VIEW_SPACE = "VIEWSPACE";
	/**
	 * This class only names the property in the warning text. The limit itself arrives through the
	 * constructor.
	 */
	private static final String SYS_VAR_GROUP_MAX = "csum.cache.group.max";

	private static ICSUMActiveObjectService fCao;
	private static ICSUMCacheManager fCacheManager;
	private static UserAccessor fUserAccessor;
	private static SpacePermissionManager fPermissionManager;
	private static SpaceManager fSpaceManager;
	private static int fMaxGroupsPerCacheEntry;

	public CSUMSpaceGroupCacheLoader(ICSUMActiveObjectService activeObjectService, ICSUMCacheManager cacheManager,
	        int maxGroupsPerCacheEntry, UserAccessor userAccessor, SpaceManager spaceManager,
	        SpacePermissionManager permissionManager) {
		fCao = activeObjectService;
		fCacheManager = cacheManager;
		fUserAccessor = userAccessor;
		fMaxGroupsPerCacheEntry = maxGroupsPerCacheEntry;
		fSpaceManager = spaceManager;
		fPermissionManager = permissionManager;
	}

	/**
	 * @param spaceKey the space key attempted to load from the cache
	 * @return ICSUMCachedSpaceGroups containing list of groups which match the CSUM Prefix/Suffix and can view the space 
	 */
	@Override
	public ICSUMCachedSpaceGroups load(@Nonnull String spaceKey) {
		LOG.debug("spaceGroupCacheLoader, loading [" + spaceKey + "] groups");
		long tStart = System.currentTimeMillis();
		ICSUMCachedSpaceGroups cachedSpaceGroupBean = getSpaceGroupsFor(spaceKey);

		if (cachedSpaceGroupBean != null) {
			int len = cachedSpaceGroupBean.getSpaceGroups().length;
			long tDiff = System.currentTimeMillis() - tStart;
			LOG.debug("spaceGroupCacheLoader, loaded [" + len + "] groups for space [" + spaceKey + "] in " + tDiff
			        + "ms");
		}
		return cachedSpaceGroupBean;
	}

	/**
	 * Returns null when no configuration is cached, and load passes that null on to the cache.
	 */
	private ICSUMCachedSpaceGroups getSpaceGroupsFor(String spaceKey) {
		CSUMCachedSpaceGroups result = null;
		ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
		// Grab the config settings
		if (cachedConfig != null) {
			// SPACEKEY is replaced before lowercasing, so the placeholder only matches in upper
			// case. For example, pattern "SPACEKEY-" with space "DOC" becomes "doc-".
			String prefixUC = cachedConfig.getGroupPrefixPattern();
			String suffixUC = cachedConfig.getGroupSuffixPattern();
			// TODO: There should probably be a constant for SPACEKEY that
			// doesn't match the actual space key.
			String prefix = prefixUC != null ? prefixUC.replace("SPACEKEY", spaceKey).toLowerCase() : null;
			String suffix = suffixUC != null ? suffixUC.replace("SPACEKEY", spaceKey).toLowerCase() : null;
			LOG.debug("Looking for groups: [prefix=" + prefix + ", suffix=" + suffix + ", spaceKey=" + spaceKey + "]");

			// Search for the matching groups
			Pair<List<Group>, Boolean> matches = new Pair<List<Group>, Boolean>(Collections.<Group> emptyList(), false);

			// Either exception leaves matches as the empty default, so a failed search still
			// produces an empty group list for the space.
			try {
				// may be an empty list
				matches = performSpaceGroupSearch(prefix, suffix, fMaxGroupsPerCacheEntry, spaceKey);
				if (Boolean.TRUE.equals(matches.right())) {
					LOG.warn("Reached groups per space cache limit (" + fMaxGroupsPerCacheEntry
					        + "), consider using system property to increase: " + SYS_VAR_GROUP_MAX);
				}
				LOG.debug("Found " + matches.left().size() + " SpaceGroups for space " + spaceKey);
			} catch (EntityException e) {
				LOG.error("Exception during retrieval of space groups. Error: ", e);
			} catch (IllegalArgumentException e) {
				LOG.error("Exception during retrieval of space groups as no CSUM Prefix or Suffix has "
						+ "been set in your CSUM configuration and current space key is null. Error: ", e);
			}
			result = new CSUMCachedSpaceGroups(spaceKey, matches.left());
		}

		return result;
	}

	private Pair<List<Group>, Boolean> performSpaceGroupSearch(String prefix, String suffix, int max, String spaceKey)
	        throws EntityException {
		Query<Group> query = buildSpaceGroupQuery(prefix, suffix, spaceKey);
		SearchResult<Group> searchResult = fUserAccessor.findGroups(query);
		List<Group> matches = new ArrayList<Group>();
		boolean maxReached = false;

		// page through the search results
		Pager<Group> visibleGroups = searchResult.pager();
		boolean exitLoop;
		do {
			List<Group> currentPage = visibleGroups.getCurrentPage();
			for (Group group : currentPage) {
				// stop once the cache limit is reached
				if (matches.size() >= max) {
					maxReached = true;
					break;
				}
				// add all if ignore is on
				ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
				if (cachedConfig != null && cachedConfig.isIgnorePermissionCheck()) {
					// we still need to only add the groups that match csum's
					// suffix
					if (suffix == null || group.getName().toLowerCase().endsWith(suffix.toLowerCase())) {
						matches.add(group);
					}
				} else {
					// need to check space permissions
					checkGroupViewPermission(suffix, spaceKey, matches, group);
				}

			}
			// stop on the last page or once the cache limit is reached
			exitLoop = visibleGroups.onLastPage() || matches.size() == max;
			// The loop ends on the last page or once the list holds exactly max groups, and later
			// pages are then never requested.
			if (!exitLoop) {
				visibleGroups.nextPage();
			}
		} while (!exitLoop);

		return new Pair<List<Group>, Boolean>(matches, maxReached);
	}

	/**
	 * Throws IllegalArgumentException when prefix, suffix and space key are all null.
	 * getSpaceGroupsFor catches it and returns an empty list.
	 */
	private Query<Group> buildSpaceGroupQuery(String prefix, String suffix, String spaceKey) {
		Query<Group> query;
		if (prefix != null && suffix != null) {
			// Both terms must match. The patterns were already lowercased by the caller.
			GroupNameTermQuery prefixQuery = new GroupNameTermQuery(prefix, "starts_with");
			GroupNameTermQuery suffixQuery = new GroupNameTermQuery(suffix, "ends_with");
			query = new TwoTermBooleanQuery(prefixQuery, suffixQuery);
		} else if (prefix != null) {
			query = new GroupNameTermQuery(prefix, "starts_with");
		} else if (suffix != null) {
			query = new GroupNameTermQuery(suffix, "ends_with");
		} else if (spaceKey != null) //if no prefix or suffix has been set in CSUM config then find groups which have current spaceKey as part of their prefix
		{
			// The fallback uses the space key as given, not lowercased. For space "DOC" it looks
			// for names starting with "DOC-".
			query = new GroupNameTermQuery(spaceKey + "-", "starts_with");
			LOG.debug("No prefix or suffix set in CSUM config... finding existing groups with prefix as current spaceKey. Current spaceKey:  " + spaceKey);
		} else {
			//no values for spaceKey, prefix or suffix exception
		throw new IllegalArgumentException("At least one of either current spaceKey, prefix or suffix should not be null");	
		}
		return query;
	}

	private void checkGroupViewPermission(String suffix, String spaceKey, List<Group> matches, Group group) {
		/* check the space permission, adding only groups with VIEWSPACE */
		if (suffix == null || group.getName().toLowerCase().endsWith(suffix.toLowerCase())) {
			// The space is fetched again for every group that passes the suffix check.
			Space space = fSpaceManager.getSpace(spaceKey);
			// Only groups holding VIEWSPACE on this space are kept.
			if (fPermissionManager.groupHasPermission(VIEW_SPACE, space, group.getName())) {
				matches.add(group);
			}
		}
	}
}
