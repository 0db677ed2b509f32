/*
 * Builds a cache entry of a user's delegated groups from the user key string. The user is resolved
 * through the user accessor, and that user's delegated group entities are fetched from the active
 * object service and wrapped as cached groups. An unknown user or an EntityException yields an
 * empty entry instead.
 */
package com.jalvevik.confluence.csum.service.loader;

import com.atlassian.cache.CacheLoader;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.ao.CSUMDelegatedGroupEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.service.cache.CSUMCachedDlgGroup;
import com.jalvevik.confluence.csum.service.cache.CSUMCachedUserAuthDlgGroups;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedUserAuthDlgGroups;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a CacheLoader implementation for loading a cache entry for a given user's delegated groups.
 */

public class CSUMAuthUserCacheLoader implements CacheLoader<String, ICSUMCachedUserAuthDlgGroups>{

	private static final Logger LOG = LoggerFactory.getLogger(CSUMAuthUserCacheLoader.class);
	
	/**
	 * Static, so each construction replaces the services used by every instance of this loader.
	 */
	private static ICSUMActiveObjectService fCao;
	private static UserAccessor fUserAccessor;

	public CSUMAuthUserCacheLoader(ICSUMActiveObjectService activeObjectService,
								   UserAccessor userAccessor)
	{
		fCao = activeObjectService;
		fUserAccessor = userAccessor;
	}
	
	@Override
	@Nonnull
	public ICSUMCachedUserAuthDlgGroups load(@Nonnull String userKey)
	{
		// The default empty entry is returned when the user is not found or an EntityException
		// occurs, so load never returns null.
		ICSUMCachedUserAuthDlgGroups ret = new CSUMCachedUserAuthDlgGroups(new CSUMCachedDlgGroup[0]);
		try {
			UserKey userKeyObj = new UserKey(userKey);
			ConfluenceUser user = fUserAccessor.getUserByKey(userKeyObj);

            if (user != null) {
				CSUMDelegatedGroupEntity[] groups = fCao.getDelegatedGroupsForUser(user);
				
				// The array has the same length as the entity array, and each entry keeps its
				// index; a null entity leaves a null slot, e.g. entities [a, null, c] give [A,
				// null, C].
				CSUMCachedDlgGroup[] dlgGroupEntries = new CSUMCachedDlgGroup[groups.length];
				for(int i = 0; i < groups.length; i++) {
					CSUMDelegatedGroupEntity group = groups[i];
					if(group != null) {
						CSUMCachedDlgGroup entry = new CSUMCachedDlgGroup(group);
						dlgGroupEntries[i] = entry;
					}
				}
				ret = new CSUMCachedUserAuthDlgGroups(dlgGroupEntries);
            }
		} catch (EntityException e) {
			// The error is only logged, and the empty default is returned and cached rather than
			// propagating the failure.
			LOG.error("Exception occurred during cache population", e);
		}
		return ret;
	}
	
}
