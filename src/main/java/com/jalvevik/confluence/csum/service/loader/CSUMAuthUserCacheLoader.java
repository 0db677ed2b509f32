/*
 * Builds the cache value listing the delegated groups a user may manage, keyed by user key string.
 * load resolves the key to a Confluence user through the user accessor, asks the Active Objects
 * service for that user's delegated group entities, and wraps each usable one in a
 * CSUMCachedDlgGroup inside a CSUMCachedUserAuthDlgGroups. An unknown user or an EntityException
 * gives an empty group array rather than an exception.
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

import jakarta.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CSUMAuthUserCacheLoader - loads the delegated groups a user is authorised for.
 */
public class CSUMAuthUserCacheLoader implements CacheLoader<String, ICSUMCachedUserAuthDlgGroups> {


	private static final Logger LOG = LoggerFactory.getLogger(CSUMAuthUserCacheLoader.class);

	/**
	 * Static, so the services passed to the most recently built loader are the ones every instance
	 * uses.
	 */
	private static ICSUMActiveObjectService fCao;
	private static UserAccessor fUserAccessor;
	private static final int GROUP_NAME_SIZE_LIMIT =255;
	public static final int DLG_GROUP_AUTH_LIMIT =100;

	public CSUMAuthUserCacheLoader(ICSUMActiveObjectService activeObjectService, UserAccessor userAccessor) {
		fCao = activeObjectService;
		fUserAccessor = userAccessor;
	}

	@Override
	@Nonnull
	public ICSUMCachedUserAuthDlgGroups load(@Nonnull String userKey) {

		long start = System.currentTimeMillis();

		// Default result, returned as is when the user is not found or an EntityException occurs.
		ICSUMCachedUserAuthDlgGroups ret = new CSUMCachedUserAuthDlgGroups(new CSUMCachedDlgGroup[]{});
		try {
			UserKey userKeyObj = new UserKey(userKey);
			ConfluenceUser user = fUserAccessor.getUserByKey(userKeyObj);
			if(user!=null) {
				CSUMDelegatedGroupEntity[] groups = fCao.getDelegatedGroupsForUser(user);

				// When more than 255 entities come back, only the first DLG_GROUP_AUTH_LIMIT (100)
				// are copied; with 300 entities the array below gets 100 slots.
				int groupLength = groups.length;
				if (groupLength>255) {
					LOG.debug("Number of Delegated Groups Authorized for user ["+userKey+"] exceeds limit of ["+GROUP_NAME_SIZE_LIMIT+"] Only the first ["+DLG_GROUP_AUTH_LIMIT+"] will be added to the cache.");
					groupLength = DLG_GROUP_AUTH_LIMIT;
				}
				CSUMCachedDlgGroup[] dlgGroupEntries = new CSUMCachedDlgGroup[groupLength];
				for (int i = 0; i < groupLength; i++) {
					CSUMDelegatedGroupEntity group = groups[i];
					if (group!= null && group.getGroupName() != null) {
						if (group.getGroupName().length() < GROUP_NAME_SIZE_LIMIT) {
							CSUMCachedDlgGroup entry = new CSUMCachedDlgGroup(group);
							// Entries keep the same index as their source entity, so a null
							// entity, a null name or a name of 255 characters or more leaves that
							// slot null.
							dlgGroupEntries[i] = entry;
						} else {
							LOG.debug("Delegated group Entity [" + group.getID() + "] has a Group Name which exceeds Confluence's limit of ["+GROUP_NAME_SIZE_LIMIT+"] characters. Actual length ["+group.getGroupName().length()+"]. Delegated group will not be added to cache");
						}
					}
				}

				ret = new CSUMCachedUserAuthDlgGroups(dlgGroupEntries);
				long loadTime = System.currentTimeMillis() - start;
				LOG.debug("CacheLoadTime for " + CSUMCachedUserAuthDlgGroups.class.getName() + " was: " + loadTime + " mS");
			}
		} catch (EntityException e) {
			LOG.error("Exception occurred during cache population", e);
		}
		return ret;
	}
}
