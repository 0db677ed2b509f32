/*
 * Spring component that answers authorization questions for Confluence users, reads and writes
 * group space permissions, checks the plugin licence and lists the spaces a user holds a given
 * permission on. Methods that take no user argument act on the user that
 * AuthenticatedUserThreadLocal holds for the current request thread. Saves and removals of
 * permissions run inside the injected transaction template. Space listing reads the cached CSUM
 * config to decide whether personal spaces, whose keys begin with "~", are dropped, then sorts the
 * result.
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
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;

import jakarta.persistence.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CSUMPermissionUtil {

  // Get us a logger
  private static final Logger LOG = LoggerFactory.getLogger(CSUMPermissionUtil.class);

  private final PluginLicenseManager fPluginLicenseManager;

  private final PermissionManager fConfluencePermissionMgr;

  private final SpacePermissionManager fSpacePermissionMgr;

  /**
   * Used only for the system-administrator check in getSpacesAssociatedToUserForGivenPermission;
   * the other admin and space checks go through fConfluencePermissionMgr.
   */
  private final PermissionManager fPermissionManager;

  private final SpaceManager fSpaceManager;

  /**
   * Read again on every space-listing call; a null cached config leaves personal spaces in the
   * result.
   */
  private final ICSUMCacheManager fCacheManager;
  private final TransactionTemplate fTransactionTemplate;

  /**
   * Handle for our class's sole construction.
   *
   * @param confPermissionMgr confluence permission manager
   * @param spacePermissionMgr space permission manager
   * @param pluginLicenseManager Plugin licence manager
   * @param permissionManager inject permission manager
   * @param spaceManager injected space manager
   * @param cacheManager Injected CSUM Cache Manager
   * @param transactionTemplate Injected transaction template
   */
  @Autowired
  public CSUMPermissionUtil(@ComponentImport final PermissionManager confPermissionMgr,
      @ComponentImport final SpacePermissionManager spacePermissionMgr,
      @ComponentImport final PluginLicenseManager pluginLicenseManager,
      @ComponentImport final PermissionManager permissionManager,
      @ComponentImport final SpaceManager spaceManager,
      final ICSUMCacheManager cacheManager,
      final TransactionTemplate transactionTemplate) {

    this.fConfluencePermissionMgr = confPermissionMgr;
    this.fSpacePermissionMgr = spacePermissionMgr;
    this.fPluginLicenseManager = pluginLicenseManager;
    this.fPermissionManager = permissionManager;
    this.fSpaceManager = spaceManager;
    this.fCacheManager = cacheManager;
    this.fTransactionTemplate = transactionTemplate;
  }

  public PluginLicenseManager getPluginLicenseManager() {
    return fPluginLicenseManager;
  }

  /**
   * True when the current user is a Confluence administrator or holds ADMINISTER on aSpace; unlike
   * isGlobalAdmin, no system-administrator check is made here.
   */
  public boolean isAuthorized(Space aSpace) {

    final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
    final boolean isSystemAdmin = fConfluencePermissionMgr.isConfluenceAdministrator(currentUser);
    final boolean hasSpaceAdministerPermission = fConfluencePermissionMgr.hasPermission(currentUser, Permission.ADMINISTER,
        aSpace);
    return isSystemAdmin || hasSpaceAdministerPermission;
  }

  /**
   * Checks to see if the user is a global Admin
   *
   * @return true | false
   */
  public boolean isGlobalAdmin() {
    final ConfluenceUser current = AuthenticatedUserThreadLocal.get();
    return fConfluencePermissionMgr.isSystemAdministrator(current) ||
        fConfluencePermissionMgr.isConfluenceAdministrator(current);
  }

  /**
   * Same two checks as the no-argument isGlobalAdmin, but for a caller-supplied user rather than
   * the thread's current user.
   */
  public boolean isGlobalAdmin(ConfluenceUser currentUser) {
    return fConfluencePermissionMgr.isSystemAdministrator(currentUser) ||
        fConfluencePermissionMgr.isConfluenceAdministrator(currentUser);
  }

  /**
   * Gets all permissions for the provided group
   *
   * @param groupName provided groupName
   * @return list of space permissions (can be space specific or global permissions)
   */
  public List<SpacePermission> getPermissions(String groupName) {
    return this.fSpacePermissionMgr.getAllPermissionsForGroup(groupName);
  }

  public void savePermission(SpacePermission permission) {
    try {
      // The save runs inside a transaction; the callback returns null because execute expects a
      // result value.
      fTransactionTemplate.execute(() -> {
        fSpacePermissionMgr.savePermission(permission);
        return null;
      });
    } catch (EntityNotFoundException enfe) {

      // Only EntityNotFoundException is caught and logged, so the caller carries on; any other
      // exception from the save propagates.
      LOG.error(
          "Error during saving of SpacePermission " + permission.getType() + " for space " + permission.getSpace().getKey()
              + ", manual triage of permission update may be required", enfe);
    }

  }

  public void removePermission(SpacePermission permission) {
    try {
      fTransactionTemplate.execute(() -> {
        // Removal runs in its own transaction, like savePermission, and is handled the same way on
        // failure.
        fSpacePermissionMgr.removePermission(permission);
        return null;
      });
    } catch (EntityNotFoundException enfe) {
      LOG.error(
          "Error during removal of SpacePermission " + permission.getType() + " for space " + permission.getSpace().getKey()
              + ", manual triage of permission update may be required", enfe);
    }
  }

  /**
   * Check whether the group has the passed in global permission
   *
   * @param group group of interest
   * @param permissionType the type of permission required
   * @return true | false
   */
  public boolean hasPermission(final Group group, final String permissionType) {

    // first dig up the global permissions
    final List<SpacePermission> globalPermissions = fSpacePermissionMgr.getGlobalPermissions();

    // Collect the group permissions of the requested type that belong to the passed in group
    final List<SpacePermission> permissions = new ArrayList<>();
    // Scans every global permission; entries with no group, such as user permissions, are skipped,
    // and both type and group name match case-insensitively, so a "USECONFLUENCE" request for
    // group "Confluence-Users" matches an entry stored as "useconfluence" for "confluence-users".
    for (SpacePermission spacePermission : globalPermissions) {
      final String spacePermissionGroup = spacePermission.getGroup();
      if (spacePermissionGroup != null && spacePermission.isGroupPermission() &&
          spacePermission.getType().equalsIgnoreCase(permissionType) &&
          spacePermissionGroup.equalsIgnoreCase(group.getName())
          ) {
        permissions.add(spacePermission);
      }
    }
    // The collected list is only tested for emptiness, so a single match is enough to return true.
    return !permissions.isEmpty();
  }

  /**
   * Checks if a license is defined and has no error
   */
  public final boolean isLicenseValid() {
    // Stays false unless a licence is present and carries no error; any exception thrown during
    // the lookup is logged and also gives false.
    boolean valid = false;
    try {
      if (fPluginLicenseManager.getLicense().isDefined()) {
        final PluginLicense license = fPluginLicenseManager.getLicense().get();
        if (!license.getError().isDefined()) {
          valid = true;
        }
      }
    } catch (Exception e) {
      LOG.error("Exception thrown trying to fetch licence", e);
    }

    return valid;
  }

  public List<Space> getSpacesAsSpaceAdminForUser() {
    final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

    // Space administrators are taken to be the users holding the SETSPACEPERMISSIONS permission.
    return getSpacesAssociatedToUserForGivenPermission(user, "SETSPACEPERMISSIONS");

  }

  public List<Space> getSpacesAssociatedToUserForGivenPermission(ConfluenceUser user, String permission) {

    final List<Space> spaceList;
    // System administrators get every space without a permission filter; everyone else gets only
    // the spaces the query finds for them with the named permission.
    if (fPermissionManager.isSystemAdministrator(user)) {
      spaceList = fSpaceManager.getAllSpaces();
    } else {
      final SpacesQuery spaceQuery = SpacesQuery.newQuery().forUser(user).withPermission(permission).build();
      spaceList = fSpaceManager.getAllSpaces(spaceQuery);
    }
    final ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
    if (cachedConfig != null && !cachedConfig.isPersonalSpaceAllowed()) {
      final List<Space> toRemove = new ArrayList<>();
      for (Space thisSpace : spaceList) {
        final String key = thisSpace.getKey();
        // Keys beginning with "~" mark personal spaces, so "~user1" is removed while "DOCS" is
        // kept.
        if (key != null && key.startsWith("~")) {
          toRemove.add(thisSpace);
        }
      }
      // Matches are collected first and removed afterwards, since removing from spaceList while
      // iterating over it would throw ConcurrentModificationException.
      spaceList.removeAll(toRemove);
    }
    // The returned list is in SpaceComparator order, whether or not personal spaces were filtered
    // out.
    spaceList.sort(new SpaceComparator());
    return spaceList;
  }
}
