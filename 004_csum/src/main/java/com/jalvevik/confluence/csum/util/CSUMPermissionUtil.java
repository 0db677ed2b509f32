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
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityNotFoundException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Permission, license and space-list checks. Methods without a user argument use the user in
 * AuthenticatedUserThreadLocal.
 */
@Component
public class CSUMPermissionUtil {

	private static final Logger LOG = LogManager.getLogger(CSUMPermissionUtil.class);

	private final PluginLicenseManager fPluginLicenseManager;
	private final PermissionManager fConfluencePermissionMgr;
	private final SpacePermissionManager fSpacePermissionMgr;
	/**
	 * Same type as fConfluencePermissionMgr but injected separately; only the space-list lookup
	 * uses this one.
	 */
	private final PermissionManager fPermissionManager;
	private final SpaceManager fSpaceManager;
	private final ICSUMCacheManager fCacheManager;

	@Autowired
	public CSUMPermissionUtil(@ComponentImport PermissionManager confPermissionMgr,
							  @ComponentImport SpacePermissionManager spacePermissionMgr,
							  @ComponentImport PluginLicenseManager pluginLicenseManager,
							  @ComponentImport PermissionManager permissionManager,
							  @ComponentImport SpaceManager spaceManager,
							  ICSUMCacheManager cacheManager){
		this.fConfluencePermissionMgr = confPermissionMgr;
		this.fSpacePermissionMgr = spacePermissionMgr;
		this.fPluginLicenseManager = pluginLicenseManager;
		this.fPermissionManager = permissionManager;
		this.fSpaceManager = spaceManager;
		this.fCacheManager = cacheManager;
	}
	
	public PluginLicenseManager getPluginLicenseManager() {
		return fPluginLicenseManager;
	}
	
	/**
	 * True for Confluence administrators or for users holding ADMINISTER on the given space,
	 * checked for the current thread's user.
	 */
	public boolean isAuthorized(Space aSpace) {
		
		boolean retval = false;
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		
		retval = ( fConfluencePermissionMgr.isConfluenceAdministrator(currentUser) ||
				   fConfluencePermissionMgr.hasPermission(currentUser, Permission.ADMINISTER, aSpace));
		
		return retval;
		
	}
	
	/**
	 * Determines if current user is sysadmin or confluence global admin
	 * 
	 * @return true if current user is an admin globally
	 */
	public boolean isGlobalAdmin() {
		final ConfluenceUser current = AuthenticatedUserThreadLocal.get();
		return fConfluencePermissionMgr.isSystemAdministrator(current) || fConfluencePermissionMgr.isConfluenceAdministrator(current);
	}
	
	/**
	 * Determines if the given user has global administrative permission or not
	 * @return true if user is confluence/global admin
	 */
	public boolean isGlobalAdmin(ConfluenceUser	currentUser) {
		return fConfluencePermissionMgr.isSystemAdministrator(currentUser) || fConfluencePermissionMgr.isConfluenceAdministrator(currentUser);
	}
	
	/**
	 * Delegates to a deprecated SpacePermissionManager method; the warning is suppressed here
	 * only.
	 */
	@SuppressWarnings("deprecation")
	public List<SpacePermission> getPermissions(String groupName) {
		return fSpacePermissionMgr.getAllPermissionsForGroup(groupName);
	}
	
	/**
	 * Persists SpacePermission to DB
	 * @param permission the permission to save
	 */
	public void savePermission(SpacePermission permission) {
        // EntityNotFoundException is logged and swallowed so the caller continues; any other
        // exception propagates.
        try {
            fSpacePermissionMgr.savePermission(permission);
        }
        catch (EntityNotFoundException enfe) {
            LOG.error("Error during saving of SpacePermission " + permission.getType() +
                " for space " + permission.getSpace().getKey() + ", manual triage of permission update may be required", 
                enfe);
        }
	}
	
	/**
	 * Removes SpacePermission from DB
	 * @param permission the permission to remove
	 */
	public void removePermission(SpacePermission permission) {
        // As with saving, only EntityNotFoundException is caught and logged.
        try {
        	fSpacePermissionMgr.removePermission(permission);
        }
        catch (EntityNotFoundException enfe) {
            LOG.error("Error during removal of SpacePermission " + permission.getType() +
                " for space " + permission.getSpace().getKey() + ", manual triage of permission update may be required",
                enfe);
        }
	}
	
	/**
	 * Uses getGlobalPermissions and manually searches for a matching group permission.
	 * 
	 * @param group
	 * @param permissionType
	 * @return true if the group holds a global permission of the given type
	 */
	public boolean hasPermission(Group group, String permissionType) {
		// Only global group permissions with a non-null group are considered. Type and group name
		// are compared ignoring case, so "Confluence-Users" matches "confluence-users".
		final List<SpacePermission> globalPermissions = fSpacePermissionMgr.getGlobalPermissions();
		final List<SpacePermission> permissions = new ArrayList<SpacePermission>();
		for (SpacePermission spacePermission : globalPermissions) {
			final String spacePermissionGroup = spacePermission.getGroup();
			if (spacePermissionGroup != null && spacePermission.isGroupPermission()) {
				if (spacePermission.getType().equalsIgnoreCase(permissionType) &&
					spacePermissionGroup.equalsIgnoreCase(group.getName())) {
					permissions.add(spacePermission);
				}
			}
		}
		return !permissions.isEmpty();
	}

	/**
	 * Valid only when a license is defined and carries no error; any exception while reading it is
	 * logged and gives false.
	 */
	public final boolean isLicenseValid() {
		boolean valid = false;
		final PluginLicense pluginLicense;
		try {
			if (fPluginLicenseManager.getLicense().isDefined()) {
				pluginLicense = fPluginLicenseManager.getLicense().get();
				//license can be defined but still have an error :/
				if (!pluginLicense.getError().isDefined()) {
					valid = true;
				}
			}
		} catch (Exception e) {
			LOG.error("Exception thrown trying to fetch licence", e);
		}
        return valid;
	}
	
	/**
	 * <p>Determines all spaces the current user is a space administrator of (i.e. the user
	 * has SETSPACEPERMISSIONS for the given space) and returns a list of these values.</p>
	 * 
	 * <p>If the user is a system administrator, returns all spaces.</p>
	 * 
	 * @return list of space objects associated to the current user
	 */
	public List<Space> getSpacesAsSpaceAdminForUser() {
		List<Space> permittedSpaces = getSpacesAssociatedToUserForGivenPermission(AuthenticatedUserThreadLocal.get(),
				"SETSPACEPERMISSIONS");
		
		return permittedSpaces;	
	}
	
	public List<Space> getSpacesAssociatedToUserForGivenPermission(User user, String permission) {
		List<Space> spaceList;
		// System administrators get every space regardless of the permission argument; others get
		// only spaces the query grants them.
		if (fPermissionManager.isSystemAdministrator(user)) {
			spaceList = fSpaceManager.getAllSpaces();
		} else {
			final SpacesQuery spaceQuery = SpacesQuery.newQuery().forUser(user).withPermission(permission).build();
			spaceList = fSpaceManager.getAllSpaces(spaceQuery);
		}
		
		// Personal spaces are dropped unless allowed by configuration
		boolean isPersonalSpaceAllowed = fCacheManager.getCachedConfig().isPersonalSpaceAllowed();
		// Personal spaces are recognised by a key starting with "~", for example "~user1", and are
		// removed unless the cached configuration allows them.
		if (!isPersonalSpaceAllowed) {
			final List<Space> toRemove = new ArrayList<Space>();
			for (final Space thisSpace : spaceList) {
				final String key = thisSpace.getKey();
				if (key != null && key.startsWith("~")) {
					toRemove.add(thisSpace);
				}
			}
			// Filtering runs on the returned list itself, then it is sorted in place with
			// SpaceComparator.
			spaceList.removeAll(toRemove);
		}
		//sorted spaceList please.
		spaceList.sort(new SpaceComparator());
		return spaceList;
	}
}
