/*
 * Wraps Confluence permission, space and licence services behind the checks and lookups the plugin
 * uses. Admin checks read the user from AuthenticatedUserThreadLocal unless a user is passed in.
 * Space-permission writes go through the SAL transaction template. The space listing is narrowed
 * by the plugin's cached configuration and then sorted. The class keeps no mutable state: every
 * field is an injected service set once by the constructor.
 */
package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.SpaceComparator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CSUMPermissionUtil {

	private static final Logger LOG = LoggerFactory.getLogger(CSUMPermissionUtil.class);
		    
    private final PluginLicenseManager fPluginLicenseManager;
    private final PermissionManager fConfluencePermissionMgr;
    private final SpacePermissionManager fSpacePermissionMgr;
    /**
     * Injected separately from fConfluencePermissionMgr; only the space-listing method uses this
     * one.
     */
    private final PermissionManager fPermissionManager;
    private final SpaceManager fSpaceManager;
    private final ICSUMCacheManager fCacheManager;
    /**
     * Used by savePermission and removePermission so each write runs inside a transaction.
     */
    private final TransactionTemplate fTransactionTemplate;
    
    @Autowired
    public CSUMPermissionUtil(
    	@ComponentImport PermissionManager confPermissionMgr,
    	@ComponentImport SpacePermissionManager spacePermissionMgr,
    	@ComponentImport PluginLicenseManager pluginLicenseManager,
    	@ComponentImport PermissionManager permissionManager,
    	@ComponentImport SpaceManager aSpaceManager,
    	ICSUMCacheManager aCacheManager,
        TransactionTemplate aTransactionTemplate) {
    	this.fConfluencePermissionMgr = confPermissionMgr;
    	fSpacePermissionMgr = spacePermissionMgr;
    	this.fPluginLicenseManager = pluginLicenseManager;
        fPermissionManager = permissionManager;
        fSpaceManager = aSpaceManager;
        fCacheManager = aCacheManager;
        fTransactionTemplate = aTransactionTemplate;
    }

    public PluginLicenseManager getPluginLicenseManager() {
		return fPluginLicenseManager;
	}
    
	public boolean isAuthorized(final Space aSpace) {
		boolean authorized = false;
		
		final ConfluenceUser u = AuthenticatedUserThreadLocal.get();
		
		final boolean isSystemAdmin = fConfluencePermissionMgr.isConfluenceAdministrator(u);
		// Access is granted when the current user is a Confluence administrator or holds
		// ADMINISTER on the given space.
		final boolean hasSpaceAdministerPermission = fConfluencePermissionMgr.hasPermission(u, Permission.ADMINISTER, aSpace);  
		authorized = isSystemAdmin || hasSpaceAdministerPermission;

		return authorized;
	}
	
	/**
	 * Checks if the current user is a global administrator
	 * @return true if the user is global administrator
	 */
	public boolean isGlobalAdmin() {
		boolean authorized = false;
		final ConfluenceUser current = AuthenticatedUserThreadLocal.get();
		// Either system administrator or Confluence administrator status is enough.
		authorized = fConfluencePermissionMgr.isSystemAdministrator(current) ||
				fConfluencePermissionMgr.isConfluenceAdministrator(current);
		return authorized;
	}
	
	/**
	 * Checks if the user is a global administrator
	 * @return true if the user is global administrator
	 */
	public boolean isGlobalAdmin(ConfluenceUser currentUser) {
		boolean authorized = false;
		// Same test as the no-argument overload, but for an explicit user, for callers that have
		// no user bound to the thread.
		authorized = fConfluencePermissionMgr.isSystemAdministrator(currentUser) ||
				fConfluencePermissionMgr.isConfluenceAdministrator(currentUser);
		return authorized;
	}
	
	public List<SpacePermission> getPermissions(final String aGroupName) {
		// Returns the space permissions recorded for the named group, straight from the space
		// permission manager.
		return fSpacePermissionMgr.getAllPermissionsForGroup(aGroupName);
	}
	
    public void savePermission(final SpacePermission permission) {
        try {
            // An EntityNotFoundException is logged with the permission type and space key and is
            // not rethrown, so the caller carries on. Any other exception propagates.
            fTransactionTemplate.execute(() -> {
                fSpacePermissionMgr.savePermission(permission);
                return null;
            });
        } catch (final EntityNotFoundException enfe) {
            LOG.error("Error during saving of SpacePermission " + permission.getType() + " for space " + 
            		permission.getSpace().getKey() + ", manual triage of permission update may be required", enfe);
        }
    }
    
    public void removePermission(final SpacePermission permission) {
        try {
            // Same transaction and error handling as savePermission, applied to removal.
            fTransactionTemplate.execute(() -> {
                fSpacePermissionMgr.removePermission(permission);
                return null;
            });
        } catch (final EntityNotFoundException enfe) {
            LOG.error("Error during removal of SpacePermission " + permission.getType() + " for space " +
            		permission.getSpace().getKey() + ", manual triage of permission update may be required", enfe);
        }
    }
    
	public boolean hasPermission(Group group, String permissionType) {
		// Answers whether the group holds a global permission of the given type. Entries with no
		// group, or that are not group permissions, are skipped. Type and group name are both
		// compared case-insensitively, so a group named Editors matches an entry stored for
		// editors.
		final List<SpacePermission> globalPermissions = fSpacePermissionMgr.getGlobalPermissions(); 						
		final List<SpacePermission> permissions = new ArrayList<SpacePermission>();
		for (final SpacePermission spacePermission : globalPermissions) {
			final String spacePermissionGroup = spacePermission.getGroup();
			if (spacePermissionGroup != null && spacePermission.isGroupPermission() && 
					spacePermission.getType().equalsIgnoreCase(permissionType) && 
					spacePermissionGroup.equalsIgnoreCase(group.getName())){
				permissions.add(spacePermission);
			}
		}
		return !permissions.isEmpty();
	}

	/**
	 * checks if plugin license is still valid
	 * 
	 * @return true if the license is valid
	 */
	public final boolean isLicenseValid() {
		boolean valid = false;
		// Valid only when a licence is present and carries no error. An absent licence, an error
		// on it, or any exception thrown while reading it all yield false, and an exception is
		// also logged.
		try {	
			if(fPluginLicenseManager.getLicense().isDefined()){
				final PluginLicense license =  fPluginLicenseManager.getLicense().get();				
				if (!license.getError().isDefined()) {
					valid = true;
				}		
			}
		} catch(Exception e) {
			LOG.error("Exception thrown trying to fetch licence", e);
		}
		return valid;
	}

	public List<Space> getSpacesAsSpaceAdminForUser() {
		// Uses the current thread's user and the SETSPACEPERMISSIONS permission key, so the result
		// is the spaces where that user may manage permissions.
		return getSpacesAssociatedToUserForGivenPermission(AuthenticatedUserThreadLocal.get(), "SETSPACEPERMISSIONS");
	}

	/**
	 * Return a list of the spaces that are associated to the user for a given permission
	 * @param user
	 * @param permission
	 * @return List of spaces this user has given permission in 
	 */
	public List<Space> getSpacesAssociatedToUserForGivenPermission(final User user, final String permission)
	{
		List<Space> spaceList = null;
		SpacesQuery spaceQuery;
		// System administrators get every space with no permission filter; everyone else gets only
		// the spaces the query finds with the given permission for them.
		if(fPermissionManager.isSystemAdministrator(user)) {
			spaceList = fSpaceManager.getAllSpaces();
		} else {
			spaceQuery = SpacesQuery.newQuery().forUser(user).withPermission(permission).build();
			spaceList = fSpaceManager.getAllSpaces(spaceQuery);
		}
		
		final ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
		// Personal spaces are dropped only when a cached configuration exists and disallows them;
		// with no cached config they stay. A personal space is recognised by a key starting with
		// ~, so ~user1 is removed while DOCS is kept.
		if(cachedConfig != null && !cachedConfig.isPersonalSpaceAllowed()) {
			// Matches are gathered first and removed afterwards, because removing from the list
			// during a for-each over it would throw ConcurrentModificationException.
			final List<Space> toRemove = new ArrayList<Space>();
			for(Space thisSpace : spaceList) {
				final String key = thisSpace.getKey();
				if(key != null && key.startsWith("~")) {
					toRemove.add(thisSpace);
				}
			}
			//Remove personal spaces from the result
			spaceList.removeAll(toRemove);
		}
		
		// Filtering and sorting both change the list returned by the space manager in place, and
		// that same list is returned.
		spaceList.sort(new SpaceComparator());
		return spaceList;
	}
}
