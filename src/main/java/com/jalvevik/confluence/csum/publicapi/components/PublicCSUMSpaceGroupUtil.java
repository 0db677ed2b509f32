/*
 * Provides space-scoped group management for Confluence: creating and deleting groups whose names
 * follow a configured prefix/suffix pattern, and adding or removing their members. Each public
 * operation first asks CSUMPermissionUtil whether the current user may administer the space. It
 * then checks the group names against the pattern and the cached configuration flags, and on
 * refusal writes an audit entity through the active-object service and throws a typed exception.
 * Adding members resolves user names from a CSV and from members of import groups, and can create
 * missing users from selected external LDAP directories. Group creation and deletion also adjust
 * space permissions and invalidate the cache manager's per-space group list.
 */
package com.jalvevik.confluence.csum.publicapi.components;

import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.util.SecureRandomStringUtils;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.UserManager;
import com.atlassian.user.impl.DefaultUser;
import com.atlassian.user.impl.EntityMissingException;
import com.atlassian.user.security.password.Credential;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService.CSUMAuditEventOutcome;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService.CSUMOperationType;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.IPublicCSUMSpaceGroupManager;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.ldap.LDAPException;
import com.jalvevik.confluence.csum.ldap.LDAPLookupUtil;
import com.jalvevik.confluence.csum.ldap.LDAPUser;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

import io.atlassian.fugue.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exported as a service, so other plugins can obtain it
 * through the IPublicCSUMSpaceGroupManager interface.
 */
@Component
@ExportAsService
@PublicApi
public class PublicCSUMSpaceGroupUtil implements IPublicCSUMSpaceGroupManager {

    private static final Logger LOG = LogManager.getLogger(PublicCSUMSpaceGroupUtil.class);

    private final ContentPermissionManager fContentPermManager;
    private final ICSUMCacheManager fCacheManager;
    private final GroupManager fGroupManager;
    private final I18nResolver fI18n;
    private final CSUMPermissionUtil fPermissionUtil;
    private final UserManager fUserManager;
    private final UserAccessor fUserAccessor;

    /**
     * Audit and LDAP-configuration store; every success, refusal and error path below writes its
     * audit records through it.
     */
    ICSUMActiveObjectService fAos;

    /**
     * Used as the argument to String.split for every CSV input; a single comma has no regex
     * meaning, so it splits literally.
     */
    public static final String COMMA = ",";
    public static final String NAME_EQUAL = ", name=";

    /**
     * Length of the random alphanumeric password given to users created from LDAP.
     */
    private static final int RANDOM_PASSWORD_LENGTH = 22;
    /**
     * The following constants are i18n keys resolved through fI18n.getText, apart from the
     * log-message fragments further down.
     */
    private static final String NOT_PERMITTED = "not.permitted.description";
    private static final String GROUP_ACTIONS_DISABLED = "csum.action.group.disabled";
    private static final String NO_PATTERN_MATCH = "csum.display.alert.no.pattern.match";
    private static final String NOT_AUTHORISED = "csum.error.not.authorized";
    private static final String UNAUTHORISED_USER_ATTEMPT = "UNAUTHORIZED access attempt by user: ";
    private static final String GROUP_PERMISSION_FAILURE = "Group Action Permission failure by user: ";
    private static final String AUDIT_EVENT_CREATED_WITH_ID = ". Audit event created with ID: ";
    private static final String USER_SPACE_GROUP_PATTERN_MISMATCH = "SpaceGroupPatternMismatchException by user: ";
    private static final String FOR_ADDING = " for adding users to groups";

    private static final String SPACE_GROUP_NAME_EQUALS = ", spaceGroupName=";
    private static final String USERNAME_CSV_EQUALS = ", userNameCsv=";

    @Autowired
    public PublicCSUMSpaceGroupUtil(ICSUMCacheManager cacheManager, @ComponentImport GroupManager groupMgr, @ComponentImport UserManager userMgr,
                              ICSUMActiveObjectService aos, @ComponentImport I18nResolver i18n, CSUMPermissionUtil permissionUtil,
                              @ComponentImport UserAccessor userAccessor, @ComponentImport ContentPermissionManager contentPermManager) {

        fCacheManager = cacheManager;
        fGroupManager = groupMgr;
        fUserManager = userMgr;
        fAos = aos;
        fI18n = i18n;
        fPermissionUtil = permissionUtil;
        fUserAccessor = userAccessor;
        fContentPermManager = contentPermManager;
    }

    /**
     * Pairs the items that passed a validation step with the raw strings that failed, so callers
     * can report failures without aborting. The constructor stores the given list references as
     * they are.
     */
    public static class OperationResult<S> {
        public final List<S> successes;
        public final List<String> failures;

        public OperationResult(List<S> success, List<String> fail) {
            this.successes = success;
            this.failures = fail;
        }

        public List<String> getFailures() { return failures; }

        public List<S> getSuccesses() {
            return successes;
        }
    }

    /**
     * Checks run in a fixed order: space authorization, then the global group-actions flag, then a
     * duplicate check on the computed name. Only after all three pass is the group created, given
     * VIEWSPACE, cached and audited. It returns null without creating anything when
     * computeSpaceGroupName yields null, which happens only for a null space.
     */
    public Group createSpaceGroup(Space space, String groupName) throws AuthorizationException,
            GroupActionNotPermittedException, DuplicateException, EntityException {
        Group createdGroup = null;

        //validate user admin for the space
        if ( !fPermissionUtil.isAuthorized(space) ) {
            // The refused attempt is audited before the exception so the record survives even
            // though the caller sees only the exception; the audit ID is logged to tie the log
            // line to the record.
            CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.createGroup, CSUMAuditEventOutcome.unauthorized, space, null, null,
                    AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
            LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername() + " for Space Group creation" + AUDIT_EVENT_CREATED_WITH_ID +
                    auditEntity.getID());
            throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
        }

        //Check whether the global group actions are allowed for this action type
        if ( !fCacheManager.getCachedConfig().isGroupActionsPermitted() ) {
            CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.createGroup, CSUMAuditEventOutcome.unauthorized, space, null, null,
                    AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(GROUP_ACTIONS_DISABLED), null, null);
            LOG.error(GROUP_PERMISSION_FAILURE + AuthenticatedUserThreadLocal.getUsername() + " for Space Group creation" + AUDIT_EVENT_CREATED_WITH_ID +
                    auditEntity.getID());
            throw new GroupActionNotPermittedException(fI18n.getText(GROUP_ACTIONS_DISABLED));
        }

        // The stored name is the pattern-decorated, lower-cased form, e.g. prefix "SPACEKEY-", key
        // "dev", input " Writers " gives "dev-writers".
        String fullGroupName = computeSpaceGroupName(space, groupName);
        if ( fullGroupName != null ) {
            //determine whether a group already exists with this name
            if ( fGroupManager.getGroup(fullGroupName) != null ) {
                CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.createGroup, CSUMAuditEventOutcome.error, space, null, null,
                        AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.error.duplicate.group", fullGroupName), null, null);
                LOG.error("DuplicateException by user: " + AuthenticatedUserThreadLocal.getUsername() + " for Space Group creation of duplicate Group: " + fGroupManager.getGroup(fullGroupName) +
                        "Audit event created with ID: " + auditEntity.getID());
                throw new DuplicateException(fI18n.getText("csum.error.duplicate.group", fullGroupName));
            } else {
                // The group has to exist before addViewSpacePermission, which builds the
                // permission from the group's name.
                createdGroup = fGroupManager.createGroup(fullGroupName);
                LOG.debug("Group created: " + createdGroup.getName());

                // Gives members of the new group VIEWSPACE on the space; without it the group
                // would grant nothing on creation.
                addViewSpacePermission(space, createdGroup);

                //store this spacegroup into the cache
                addSpaceGroupToCache(space, fullGroupName);
                // The success audit is written last, after the group, permission and cache steps
                // have completed without throwing.
                fAos.createAuditEntity(CSUMOperationType.createGroup, CSUMAuditEventOutcome.success, space, fullGroupName, null,
                        AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.createGroup"), null, null);
            }
        } else {
            //shouldn't happen but just being safe...
            LOG.error("Group name was empty");
        }
        return createdGroup;
    }

    /**
     * Deletion requires space authorization, a name matching the space-group pattern (no
     * global-admin override here) and enabled group actions, checked in that order. Then content
     * permissions, space permissions and the group itself are removed, and the space's cached
     * group list is invalidated. Returns true on success; every failure path throws.
     */
    public boolean deleteSpaceGroup(Space space, String groupName) throws AuthorizationException, SpaceGroupPatternMismatchException,
            GroupActionNotPermittedException, EntityException {

        //validate user is admin for the space
        if ( !fPermissionUtil.isAuthorized(space) ) {
            CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.removeGroup, CSUMAuditEventOutcome.unauthorized, space, groupName, null,
                    AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
            LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername() + " for Space Group deletion" + AUDIT_EVENT_CREATED_WITH_ID +
                    auditEntity.getID());
            throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
        }

        //we can only delete spaceGroups
        if ( !isSpaceGroup(space, groupName) ) {
            //pattern mismatch - add audit and throw exception
            CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.removeGroup, CSUMAuditEventOutcome.error, space, groupName, null,
                    AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NO_PATTERN_MATCH), null, null);
            // The pattern check runs before the global flag, so a non-matching name is reported as
            // a mismatch even when group actions are disabled.
            LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername() + " for Space Group deletion via pattern" + AUDIT_EVENT_CREATED_WITH_ID +
                    auditEntity.getID());
            throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + groupName);
        }

        //Check whether the global group actions are allowed for this action type
        if ( !fCacheManager.getCachedConfig().isGroupActionsPermitted() ) {
            CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.removeGroup, CSUMAuditEventOutcome.unauthorized, space, groupName, null,
                    AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(GROUP_ACTIONS_DISABLED), null, null);
            LOG.error(GROUP_PERMISSION_FAILURE + AuthenticatedUserThreadLocal.getUsername() + " for Space Group deletion" + AUDIT_EVENT_CREATED_WITH_ID +
                    auditEntity.getID());
            throw new GroupActionNotPermittedException(fI18n.getText(GROUP_ACTIONS_DISABLED));
        }

        // Looks the name up against the cached space groups. An EntityException raised here
        // propagates before the try block below, so that failure gets no audit record from this
        // method.
        validateSpaceGroups(space, groupName);

        try {
            Group g = fGroupManager.getGroup(groupName);

            if (g != null) {
                // Content-level permissions held by the group are cleared first, by group name,
                // before the group is removed.
                fContentPermManager.removeAllGroupPermissions(g.getName());
                // The success audit is written before the space permissions and the group are
                // removed. If removeGroup then throws an EntityException, the catch below adds an
                // error audit for the same group.
                fAos.createAuditEntity(CSUMOperationType.removeGroup, CSUMAuditEventOutcome.success, space, groupName, null,
                        AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.removeGroup"), null, null);

                // Space permissions are removed before the group itself, since they are found
                // through the group's name.
                removeAllPermissions(g);
                fGroupManager.removeGroup(g);
                // Runs after removeGroup so the deleted group no longer resolves when the cache is
                // rebuilt.
                cleanupGroupCache(space);
                return true;
            } else {
                //should never happen as we enforce the err checks above but being safe...
                String msg = "Unable to find user group for deletion with name: " + groupName;
                fAos.createAuditEntity(CSUMOperationType.removeGroup, CSUMAuditEventOutcome.error, space, groupName, null,
                        AuthenticatedUserThreadLocal.getUsername(), msg, null, null);
                LOG.error(msg);
                // EntityMissingException is an EntityException, so this also passes through the
                // catch below, which writes a second error audit and rethrows.
                throw new EntityMissingException("Group was not found with groupName: " + groupName);
            }
        } catch(EntityException eme) {
            fAos.createAuditEntity(CSUMOperationType.removeGroup, CSUMAuditEventOutcome.error, space, groupName, null,
                    AuthenticatedUserThreadLocal.getUsername(), eme.getLocalizedMessage(), null, null);
            LOG.error("Error getting group for delete: " + groupName, eme);
            throw eme;
        }
     }

    /**
     * For each group in spaceGroupCsv, it removes the users named in userNameCsv plus every member
     * of the groups in membershipGroupsCsv. Processing stops at the first failing group or member;
     * removals already made stay in place. Both CSV strings must be non-null, since isEmpty is
     * called on them directly.
     */
    public  void removeGroupMembers(Space space, @Nonnull String spaceGroupCsv, String userNameCsv, String membershipGroupsCsv) throws AuthorizationException, SpaceGroupPatternMismatchException, EntityException {

        if ( !fPermissionUtil.isAuthorized(space) ) {
            CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.unauthorized,
                    space, null, null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
            LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername() + " for removing Group members" + AUDIT_EVENT_CREATED_WITH_ID +
                    failedDeleteEntity.getID());
            throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
        }

        // Names are not trimmed here, so spaces around commas reach isSpaceGroup and getGroup
        // unchanged; only validateSpaceGroups trims for its comparison.
        String[] spaceGroupNames = spaceGroupCsv.split(COMMA);
        // Called for its lookups against the cached group list; an EntityException from it stops
        // the method before any group is touched.
        validateSpaceGroups(space, spaceGroupNames);

        Group spaceGroup;

        for (String spaceGroupName : spaceGroupNames) {
            // A name outside the space-group pattern is allowed only for a global administrator,
            // e.g. "confluence-users" passes for a global admin but throws
            // SpaceGroupPatternMismatchException for a space admin.
            if ( !isSpaceGroup(space, spaceGroupName)  ) { //check whether we have an override
                if ( !fPermissionUtil.isGlobalAdmin() ) { //user is not a global admin so throw exception
                    CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.error, space, spaceGroupName, null,
                            AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NO_PATTERN_MATCH), null, null);
                    LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername() + " for removing Space Group members from group" +
                            " with original name: " + spaceGroupName + AUDIT_EVENT_CREATED_WITH_ID  + auditEntity.getID());
                    throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + spaceGroupName);
                }
            }

            try {
                spaceGroup = fGroupManager.getGroup(spaceGroupName);
                if (spaceGroup == null) {
                    // A missing group is thrown as EntityMissingException so it goes through the
                    // same audit, log and rethrow path as a lookup failure.
                    throw new EntityMissingException("Group was not found with groupName: " + spaceGroupName);
                }
            } catch (EntityException ee) {
                fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.error, space, spaceGroupName, null,
                        AuthenticatedUserThreadLocal.getUsername(), ee.getLocalizedMessage(), null, null);
                LOG.error("removeGroupMembers() EntityException during getGroup [space=" + space.getKey() + SPACE_GROUP_NAME_EQUALS +
                        spaceGroupName + USERNAME_CSV_EQUALS + userNameCsv + ", " + membershipGroupsCsv + "] : "
                        + ee.getLocalizedMessage(), ee);
                throw ee;
            }

            // With both user inputs empty nothing is removed, and an error audit with no summary
            // records the attempt for this group.
            if (membershipGroupsCsv.isEmpty() && userNameCsv.isEmpty()) {
                //TODO: pull this can refactor into appropriate method
                fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.error, space, spaceGroupName, null,
                        AuthenticatedUserThreadLocal.getUsername(), null, null, null);
            } else {
                // The user set is rebuilt for each space group, so the member lookups repeat once
                // per group in spaceGroupCsv.
                Set<ConfluenceUser> usersToRemove = getUsersToRemove(userNameCsv, membershipGroupsCsv);

                for (ConfluenceUser user : usersToRemove) {
                    try {
                        // Each removal is audited individually with the removed user's key.
                        fGroupManager.removeMembership(spaceGroup, user);
                        fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.success, space, spaceGroup.getName(), user.getKey().getStringValue(),
                                AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.removeUserFromGroup"), null, null);
                    } catch (EntityException ee) {
                        fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.error, space, spaceGroup.getName(), user.getKey().getStringValue(),
                                AuthenticatedUserThreadLocal.getUsername(), ee.getLocalizedMessage(), null, null);
                        LOG.error("removeGroupMembers() EntityException during removeMembership() [space=" + space.getKey() + SPACE_GROUP_NAME_EQUALS + spaceGroupName + USERNAME_CSV_EQUALS + userNameCsv + ", " + membershipGroupsCsv + "] : "  +
                                      ee.getLocalizedMessage(), ee);
                        // Rethrowing stops the loop, so later users and groups are left
                        // unprocessed.
                        throw ee;
                    } catch (Exception exc) {
                        // EntityException is handled above, so only unchecked exceptions reach
                        // this handler, which is why they can be rethrown without a throws clause.
                        fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.error, space, spaceGroup.getName(), user.getKey().getStringValue(),
                                AuthenticatedUserThreadLocal.getUsername(), exc.getLocalizedMessage(), null, null);
                        LOG.error("removeGroupMembers() Exception during removeMembership() [space=" + space.getKey() + SPACE_GROUP_NAME_EQUALS + spaceGroupName + USERNAME_CSV_EQUALS + userNameCsv + ", " + membershipGroupsCsv + "] : "  +
                                exc.getLocalizedMessage(), exc);
                        throw exc;
                    }
                }
            }
        }
    }

    /**
     * Builds the union of all members of the named membership groups and the named users. Unknown
     * groups and unknown user names are logged and skipped rather than failing the call, so the
     * result may be empty.
     */
    private Set<ConfluenceUser> getUsersToRemove(String userNameCsv, String membershipGroupsCsv) {
        //gather the users into a set - if a group is removed from the membership filter then users in that group will also be deleted
        Set<ConfluenceUser> usersToRemove = new HashSet<>();
        if ( !membershipGroupsCsv.isEmpty() ) {
            String[] groupNames  = membershipGroupsCsv.split(COMMA);

            for (String groupName : groupNames ) {
                try {
                    // Group names are used as split, without trimming.
                    Group group = fGroupManager.getGroup(groupName);
                    if ( group != null ) {
                        Iterable<ConfluenceUser> members = fUserAccessor.getMembers(group);
                        // A HashSet gathers the users, so a user listed by name and also found
                        // through a group ends up in the set once when the two ConfluenceUser
                        // objects are equal.
                        members.forEach(usersToRemove::add);
                    }
                } catch (EntityException ee) {
                    //TODO: shouldn't really end here - should throw exception and inform the user
                    fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.error, null, groupName, null,
                            null, ee.getLocalizedMessage(), null, null);
                    // The failure is audited with no space and no acting user, since neither is
                    // passed to this method, and lookup continues with the next group.
                    LOG.error("Unable to locate group [" + groupName + "] " + ee.getLocalizedMessage(), ee);
                }
            }
        }

        if ( !userNameCsv.isEmpty() ) {
            String[] userNames = userNameCsv.split(COMMA);
            for (String userName : userNames) {
                ConfluenceUser aUser = fUserAccessor.getUserByName(userName);
                if ( aUser != null ) {
                    usersToRemove.add(aUser);
                } else {
                    // Only logged; the missing name is not reported back to the caller.
                    String msg = "CSUM was not able to locate the user by name [" + userName + "], does the user actually exit in Confluence? If multiple users have been set, exclude this user and retry to narrow the identify problem users.";
                    LOG.error(msg);
                }
            }
        }

        return usersToRemove;
    }

    /**
     * Fetches the space permissions held by the group's name through CSUMPermissionUtil and
     * removes each one.
     */
    private void removeAllPermissions(Group g) {
        List<SpacePermission> allocatedPerms = fPermissionUtil.getPermissions(g.getName());

        for (SpacePermission aPermission : allocatedPerms) {
            fPermissionUtil.removePermission(aPermission);
        }
    }

    /**
     * Reads the cached group names for the space and ends by invalidating that space's cached
     * list, so the next read reflects the deletion. getGroup on a cached name can throw
     * EntityException, which reaches deleteSpaceGroup's catch.
     */
    private void cleanupGroupCache(Space aSpace) throws EntityException {
        String[] cachedGroups = fCacheManager.getCachedSpaceGroups(aSpace);

        List<String> nonmatch = new ArrayList<>();
        for (String cachedGroup : cachedGroups) {
            if ( fGroupManager.getGroup(cachedGroup) != null ) {
                nonmatch.add(cachedGroup);
            }
        }

        String[] updatedGroups = new String[nonmatch.size()];
        nonmatch.toArray(updatedGroups);
        fCacheManager.invalidateSpaceGroups(aSpace);
    }

    /**
     * Adds the resolved users to each listed space group, then to each configured auto-join group.
     * It returns the pair (user names that could not be resolved or created, group names that do
     * not exist). Every listed group must match the space-group pattern; unlike removal, there is
     * no global-admin override.
     */
    public Pair<List<String>, List<String>> addUsersToGroups(Space space, String spaceGroups, String spaceUsers, String importViaGroups) throws AuthorizationException, EntityException, SpaceGroupPatternMismatchException {
        if ( !fPermissionUtil.isAuthorized(space) ) {
            CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.unauthorized,
                    space, null, null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
            LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername() + FOR_ADDING + AUDIT_EVENT_CREATED_WITH_ID +
                    failedDeleteEntity.getID());
            throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
        }

        // A single non-matching name aborts the whole call before any membership changes.
        for ( String spaceGroupName : spaceGroups.split(COMMA) ) {
            if ( !isSpaceGroup(space, spaceGroupName)  ) {
                CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.error, space, spaceGroupName, null,
                        AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NO_PATTERN_MATCH), null, null);
                LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername() + FOR_ADDING + " with original name: " +
                        spaceGroupName + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
                throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + spaceGroupName);
            }
        }

        // Groups that match the pattern but do not exist are collected as invalid, not thrown,
        // e.g. "dev-a,dev-b" with only dev-a present adds to dev-a and returns ["dev-b"] as
        // invalid groups.
        String[] groupArr = spaceGroups.split(COMMA);
        // TODO: pull out groups into method and convert into User map map
        List<Group> groups = new ArrayList<>();
        List<String> invalidGroups = new ArrayList<>();

        for (String groupName : groupArr) {
            Group group = fGroupManager.getGroup(groupName);

            if ( group != null ) {
                groups.add(group);
            } else {
                invalidGroups.add(groupName);
            }
        }

        List<Group> autoGroups = new ArrayList<>();
        // Auto-join groups come from the cached config; missing ones are reported in the same
        // invalid-groups list as the requested groups.
        String autoJoinGroupsStr = fCacheManager.getCachedConfig().getAutoJoinGroups();
        if ( autoJoinGroupsStr != null && !autoJoinGroupsStr.isEmpty() ) {
            String[] autoJoinGroupArr = autoJoinGroupsStr.split(COMMA);
            for (String groupName : autoJoinGroupArr) {
                Group autoGroup = fGroupManager.getGroup(groupName);
                if ( autoGroup != null ) {
                    autoGroups.add(autoGroup);
                } else {
                    invalidGroups.add(groupName);
                }
            }
        }

        // An empty importViaGroups splits to [""], which getGroupMemberNamesViaImport treats as no
        // import groups. Users missing from Confluence may be created from LDAP during this call.
        OperationResult<ConfluenceUser> userValidationResult = validateCSVUsers(space, spaceUsers, importViaGroups.split(COMMA));

        //try adding users to groups
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        try {
            // Space groups are processed before auto-join groups; the isAutoJoin flag lets
            // auto-join groups bypass the space-group pattern check in addSingleUserToGroup.
            for (Group aGroup : groups) {
                for (ConfluenceUser aUser : userValidationResult.successes) {
                    addSingleUserToGroup(aUser, aGroup, space, currentUser, false);
                }
            }
            for (Group bGroup : autoGroups) {
                for (ConfluenceUser aUser : userValidationResult.successes) {
                    addSingleUserToGroup(aUser, bGroup, space, currentUser, true);
                }
            }
        } catch(EntityException e) {
            // Only EntityException escapes addSingleUserToGroup, so this audit covers the first
            // storage failure; memberships added before it remain.
            fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.error, space, null, null,
                    currentUser.getName(), e.getLocalizedMessage(), null, null);
            LOG.error("Exception during addition of space group members. Related Space: " + space.getName(), e);
            throw e;
        }

        // The pair order is (failed users, invalid groups).
        return new Pair<>(userValidationResult.failures, invalidGroups);
    }

    /**
     * Each name passes only if it equals a cached space-group name ignoring case and surrounding
     * spaces, and getGroup also finds it. e.g. cached ["dev-a"], input " DEV-A" matches the cache
     * but is then looked up untrimmed.
     */
    private OperationResult<Group> validateSpaceGroups(Space space, String... spaceGroupsArr)  throws EntityException{
        String[] cachedGroups = fCacheManager.getCachedSpaceGroups(space);
        List<Group> valid = new ArrayList<>();
        List<String> invalid = new ArrayList<>();

        try {
            for (String aSpaceGroup : spaceGroupsArr) {
                boolean groupMatch = false;
                for (String cachedGroup : cachedGroups) {
                    //lowercase for consistency
                    if (cachedGroup.equalsIgnoreCase(aSpaceGroup.trim())) {
                        groupMatch = true;
                        break;
                    }
                }

                //TODO: Code into + set an error facility here to flag this issue to the admin - what if it works but the 'wrong' group is added?
                if (!groupMatch) {
                    invalid.add(aSpaceGroup);
                } else {
                    // The lookup uses the name as passed, not the trimmed form used in the
                    // comparison above.
                    Group group = fGroupManager.getGroup(aSpaceGroup);

                    if (group != null) {
                        valid.add(group);
                    } else {
                        invalid.add(aSpaceGroup);
                    }
                }
            }
        } catch(EntityException e) {
            // Logged and rethrown, so a storage error is not turned into an invalid entry.
            LOG.error("Exception occurred during validation of groups for operation", e);
            throw e;
        }

        return new OperationResult<>(valid, invalid);
    }

    /**
     * Resolves the CSV names plus the members of the import groups into Confluence users. Missing
     * names are created from LDAP when the config allows it and are otherwise reported as invalid.
     * A null CSV is treated as empty.
     */
    private OperationResult<ConfluenceUser> validateCSVUsers(Space forSpace, String usersCSV, @Nonnull String[] importViaGroups) throws EntityException {
        List<ConfluenceUser> validUsers = new ArrayList<>();
        List<String> invalidUsers = new ArrayList<>();

        String[] spaceUsersArr;
        if ( usersCSV != null ) {
            spaceUsersArr = usersCSV.split(COMMA);
        } else {
            spaceUsersArr = new String[0];
        }

        String[] allUsers;
        if ( importViaGroups.length > 0 ) {
            // Imported member names are appended after the CSV names, so both go through the same
            // trim, lookup and create path; an EntityException here propagates because it is
            // outside the try.
            String[] usersFromImport = getGroupMemberNamesViaImport(importViaGroups);

            int spaceUsersArrLen = spaceUsersArr.length;
            int usersFromImportLen = usersFromImport.length;

            allUsers = new String[spaceUsersArrLen + usersFromImportLen];
            System.arraycopy(spaceUsersArr, 0, allUsers, 0, spaceUsersArrLen);
            System.arraycopy(usersFromImport, 0, allUsers, spaceUsersArrLen, usersFromImportLen);
        } else {
            allUsers = spaceUsersArr;
        }

        try {

            ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();

            for (String aSpaceUsersArr : allUsers) {
                String userStr = aSpaceUsersArr.trim();
                // Blank entries, such as those from "a,,b" or a trailing comma, are skipped and
                // not reported as invalid.
                if (!userStr.isEmpty()) {
                    ConfluenceUser aUser = fUserAccessor.getUserByName(userStr);

                    if (aUser != null) {
                        LOG.debug("Found valid User with name: " + userStr);
                        validUsers.add(aUser);
                    } else {
                        if (cachedConfig.isCreateUsersEnabled()) {
                            LOG.debug("User with name: " + userStr + " not found, but createUsers enabled - attempting to create user via LDAP config");
                            // Appends the created user to validUsers or the name to invalidUsers
                            // itself.
                            attemptNewLDAPUserCreation(forSpace, validUsers, invalidUsers, userStr);
                        } else {
                            LOG.debug("UserAccessor could not find user with name: " + userStr);
                            invalidUsers.add(userStr);
                        }
                    }
                }
            }
        } catch(Exception e) {
            // Any exception ends the loop but is not rethrown, so the caller receives whatever was
            // resolved up to that point.
            LOG.error("Exception occurred during validation of users for operation", e);
            //TODO: rethrow??
        }

        return new OperationResult<>(validUsers, invalidUsers);
    }

    /**
     * Returns the member names of the named groups, with duplicates kept. Group names are trimmed;
     * missing groups are logged and skipped.
     */
    private String[] getGroupMemberNamesViaImport(@Nonnull String[] importViaGroups) throws EntityException {
        List<String> userNames= new ArrayList<>();
        // The [""] array produced by splitting an empty string means no import groups, so nothing
        // is looked up.
        if ( !importViaGroups[0].equalsIgnoreCase("")  ) {
            for (String groupName : importViaGroups) {
                try {
                    Group groupObj = fGroupManager.getGroup(groupName.trim());
                    if (groupObj != null) {
                        List<String> memberNames = fUserAccessor.getMemberNamesAsList(groupObj);
                        userNames.addAll(memberNames);
                    } else {
                        LOG.error("Group not found in confluence: " + groupName);
                    }
                } catch (EntityException e) {
                    LOG.error("Failed to get group from confluence: " + groupName);
                    // Rethrown, so validateCSVUsers propagates the failure rather than continuing
                    // with partial names.
                    throw e;
                }
            }
        }

        return userNames.toArray(new String[0]);
    }

    /**
     * Wraps the LDAP creation so that any failure only marks this one name invalid and the
     * remaining names are still processed.
     */
    private void attemptNewLDAPUserCreation(Space forSpace, List<ConfluenceUser> validUsers, List<String> invalidUsers, String userStr) {
        //use the javax.mail class loader as context class loader during the LDAP lookup, restored afterwards
        ClassLoader tcl = Thread.currentThread().getContextClassLoader();
        ConfluenceUser aUser = null;
        try {
            // The context class loader is switched to the javax.mail loader only for the duration
            // of the lookup.
            Thread.currentThread().setContextClassLoader(javax.mail.Session.class.getClassLoader());
            aUser = createUserViaExternalLdap(forSpace, userStr);
        } catch (Exception e) {
            LOG.error("Couldn't lookup LDAP user " + userStr + ": " + e.getLocalizedMessage(), e);
        } finally {
            // Restored in finally so the swapped loader does not stay on this thread when the
            // lookup throws.
            Thread.currentThread().setContextClassLoader(tcl);
        }

        if (aUser != null) {
            validUsers.add(aUser);
        } else {
            invalidUsers.add(userStr);
        }
    }

    /**
     * Searches the selected external LDAP directories for the name and creates a Confluence user
     * from the first directory that returns a hit, then adds it to the auto-join groups. Returns
     * null when users cannot be created, no directories are configured or no directory finds the
     * name. Throws LDAPException when a directory finds the user but creation fails.
     */
    private ConfluenceUser createUserViaExternalLdap(Space forSpace, String username) throws LDAPException {
        //confirm UserManager is 'in write mode'
        if ( !this.fUserManager.isCreative() ) {
            LOG.error("Users can't be created right now: " + username);
            // The user manager is not accepting new users, so no LDAP search is done.
            return null;
        }

        ICSUMCachedConfig config = fCacheManager.getCachedConfig();
        String ldapCsvIds = config.getExtLdapDirectories();
        String[] ldapCsvIdsArr;
        if ( ldapCsvIds != null && !ldapCsvIds.isEmpty() ) {
            CSUMLdapConfigEntity[] allLdapConfigs = fAos.getLdapConfigs();
            if ( allLdapConfigs != null && allLdapConfigs.length > 0 ) {
                Set<Long> selectedLdapDirectories = new HashSet<>();
                String csvAutoJoinGroups =  config.getAutoJoinGroups();
                String[] autoJoinGroups = null;
                if ( csvAutoJoinGroups != null ) {
                    // Auto-join names are trimmed here because they are used directly in getGroup
                    // below.
                    autoJoinGroups = csvAutoJoinGroups.split(COMMA);
                    for (int i=0;i < autoJoinGroups.length;i++) {
                        autoJoinGroups[i] = autoJoinGroups[i].trim();
                    }
                }

                ldapCsvIdsArr = ldapCsvIds.split(COMMA);
                for (String ldapConfigId : ldapCsvIdsArr) {
                    // IDs must be bare numbers; a value like " 2" or "x" makes Long.valueOf throw
                    // NumberFormatException, which attemptNewLDAPUserCreation catches, marking the
                    // name invalid.
                    selectedLdapDirectories.add(Long.valueOf(ldapConfigId));
                }

                // Directories are tried in the order getLdapConfigs returns them, not the order of
                // the configured ID list; the first directory with a hit wins.
                for ( CSUMLdapConfigEntity anLdapConfig : allLdapConfigs) {
                    if ( selectedLdapDirectories.contains((long)anLdapConfig.getID())) {

                        LOG.info("Checking ext ldap: id=" + anLdapConfig.getID() + ", name=" + anLdapConfig.getLdapConfigName());
                        LdapDetailsDTO dto = fAos.getLdapDto(anLdapConfig);
                        LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto);

                        // The user value is escaped before being put into the filter, e.g.
                        // attribute "uid" and name "a*b" give "(uid=a\2ab)", so the name matches
                        // literally instead of as a wildcard.
                        List<LDAPUser> ldapResults = lookupUtil.searchFor("(" + dto.getLdapUserAttr() + "=" + escapeLdapFilterValue(username) + ")");

                        if ( ldapResults != null && !ldapResults.isEmpty() ) {
                            // Only the first search result is used when several entries match.
                            LDAPUser ldapUser = ldapResults.get(0);
                            if ( ldapUser != null ) {

                                ConfluenceUser createdUser = createUser(forSpace, anLdapConfig, ldapUser);

                                if ( createdUser != null ) {
                                    if ( autoJoinGroups != null ) {
                                        // Each auto-join group is handled independently; a missing
                                        // group or a failure is audited and the loop moves on.
                                        // Because the user is already a member here,
                                        // addUsersToGroups later skips these groups for this user
                                        // as existing memberships.
                                        for (String autoJoinGroup : autoJoinGroups) {
                                            try {
                                                Group group = fGroupManager.getGroup(autoJoinGroup);
                                                if (group != null) {
                                                    fGroupManager.addMembership(group, createdUser);
                                                    fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.success, forSpace, group.getName(),
                                                            createdUser.getKey().getStringValue(), AuthenticatedUserThreadLocal.getUsername(), "auto-joined group", null, null);
                                                } else {
                                                    fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.error, forSpace, autoJoinGroup,
                                                            createdUser.getKey().getStringValue(), AuthenticatedUserThreadLocal.getUsername(), "group not found", null, null);
                                                }
                                            } catch (EntityException | IllegalArgumentException ee) {
                                                fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.error, forSpace, autoJoinGroup,
                                                        createdUser.getKey().getStringValue(), AuthenticatedUserThreadLocal.getUsername(), ee.getLocalizedMessage(), null, null);
                                            }
                                        }
                                    }
                                    return createdUser;
                                } else {
                                    // Surfaces through attemptNewLDAPUserCreation's catch, which
                                    // logs it and marks the name invalid.
                                    throw new LDAPException("Unable to create user from LDAP configuration: " + ldapUser.getUserId());
                                }
                            }
                        } else {
                            // Not found in this directory, so the search moves to the next
                            // selected directory.
                            LOG.debug("Searched for user '" + username + "' in ldap repo #" + anLdapConfig.getID() + " but was not found through " +
                                              "username attr: " + anLdapConfig.getUsernameAttr());
                        }
                    }
                }

            }

        } else {
            LOG.info("No external LDAP configs defined for user creation");
        }

        return null;
    }

    //escape LDAP filter special characters (RFC 4515) in a user supplied value
    private static String escapeLdapFilterValue(String value) {
        // Escapes per character into a new builder, so the backslash escape is never applied again
        // to the output of another escape.
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Creates the user with the LDAP entry's ID, full name and email and a random password, and
     * audits the creation. Returns null if UserAccessor returns null, in which case no audit is
     * written.
     */
    @Nullable
    private ConfluenceUser createUser(Space forSpace, CSUMLdapConfigEntity anLdapConfig, LDAPUser ldapUser) {
        ConfluenceUser createdUser;

        // A random password is set because one is required to create the user; it is never
        // returned or logged.
        String randomPassword = SecureRandomStringUtils.getInstance().randomAlphanumericString(RANDOM_PASSWORD_LENGTH);

        DefaultUser userTemplate = new DefaultUser(ldapUser.getUserId(), ldapUser.getFullName(), ldapUser.getEmail());
        createdUser = fUserAccessor.createUser(userTemplate, Credential.unencrypted(randomPassword));

        if ( createdUser != null ) {
            LOG.info("Successfully created user [" + createdUser.getName() + "/ " + createdUser.getFullName() + "/ " + createdUser.getEmail() + "]");

            //add audit event for the created user
            String summary = "Created user from external ldap [id=" + anLdapConfig.getID() + ", name=" + anLdapConfig.getLdapConfigName() + "]";
            fAos.createAuditEntity(CSUMOperationType.createUser, CSUMAuditEventOutcome.success, forSpace, null, createdUser.getKey().getStringValue(), AuthenticatedUserThreadLocal.getUsername(), summary, null, null);
        }

        return createdUser;
    }

    /**
     * Adds one membership unless the group is neither a space group nor an auto-join group, or the
     * user is already a member; those cases are only logged. EntityException is audited and
     * rethrown; any other exception is audited and logged but swallowed, so the caller's loop
     * carries on.
     */
    private void addSingleUserToGroup(@Nonnull ConfluenceUser user, @Nonnull Group group, Space space, ConfluenceUser currentUser, boolean isAutoJoin) throws EntityException {
        try {
            // A null user or group throws NullPointerException here, which the generic handler
            // below records.
            Objects.requireNonNull(user);
            Objects.requireNonNull(group);

            // The membership check lets repeated calls for the same user and group be skipped
            // without error.
            if ((!isSpaceGroup(space, group.getName()) && !isAutoJoin) || fGroupManager.hasMembership(group, user)) {
                if (!isSpaceGroup(space, group.getName()) && !isAutoJoin) {
                    LOG.info("User: " + user.getName() + " not added to group: " + group.getName() + ". Group is not a Space Group or listed as an auto-join group.");
                } else if (fGroupManager.hasMembership(group, user)) {
                    LOG.info("User: " + user.getName() + " already has group membership for Group: " + group);
                } else {
                    LOG.error("User should have been added, but did not for some unknown reason");
                    fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.error, space, group.getName(),
                            user.getKey().getStringValue(), currentUser.getName(), null, null, null);
                }
            } else {
                // Only a membership actually added gets a success audit.
                fGroupManager.addMembership(group, user);
                fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.success, space, group.getName(),
                        user.getKey().getStringValue(), currentUser.getName(), null, null, null);
            }
        } catch (EntityException e) {
            LOG.error("EntityException when adding user: " + user.getName() + " to group: " + group.getName(), e);
            fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.error, space, group.getName(),
                    user.getKey().getStringValue(), currentUser.getName(), null, null, null);
            // Rethrown so addUsersToGroups stops and writes its own error audit on top of this
            // one.
            throw e;
        } catch (Exception e) {
            LOG.error("Exception adding user: " + user.getName() + " to group: " + group.getName(), e);
            fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.error, space, group.getName(),
                    user.getKey().getStringValue(), currentUser.getName(), null, null, null);
        }
        //TODO: rethrow??
    }

    /**
     * Case-insensitive pattern test: SPACEKEY in the configured prefix and suffix is replaced by
     * the space's lower key, and a null prefix or suffix matches anything. With prefix
     * "SPACEKEY-", suffix "-grp" and key dev, "DEV-Writers-GRP" matches and "dev-writers" fails
     * the suffix check.
     */
    private boolean isSpaceGroup(Space aSpace, String groupName) {
        ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
        String prefix = cachedConfig.getGroupPrefixPattern();
        String suffix = cachedConfig.getGroupSuffixPattern();

        String lcGroupName = groupName.toLowerCase();
        String prefixStr = prefix != null ? prefix.trim().replace("SPACEKEY", aSpace.getLowerKey()).toLowerCase() : "";
        String suffixStr = suffix != null ? suffix.trim().replace("SPACEKEY", aSpace.getLowerKey()).toLowerCase() : "";

        // Prefix and suffix are checked independently, so they may overlap: "dev-grp" satisfies
        // both "dev-" and "-grp".
        boolean isPrefixMatch = (prefix == null || lcGroupName.startsWith(prefixStr));
        boolean isSuffixMatch = ( isPrefixMatch && (suffix == null || lcGroupName.endsWith(suffixStr)));

        return (isPrefixMatch && isSuffixMatch);
    }

    /**
     * Builds prefix + trimmed name + suffix with SPACEKEY replaced by the space's lower key, then
     * lower-cases the whole result. This makes created names match what isSpaceGroup accepts for
     * the same space. Returns null only for a null space.
     */
    private String computeSpaceGroupName(Space aSpace, String groupName) {
        String fullGroupName = null;
        ICSUMCachedConfig config = fCacheManager.getCachedConfig();

        String prefix = config.getGroupPrefixPattern();
        String suffix = config.getGroupSuffixPattern();

        if (aSpace != null) {
            fullGroupName = ((prefix != null ? prefix.trim().replace("SPACEKEY", aSpace.getLowerKey()) : "") + groupName.trim() +
                    (suffix != null ?  suffix.trim().replace("SPACEKEY", aSpace.getLowerKey()) : "") ).toLowerCase();
        } else {
            LOG.debug("computeSpaceGroupName() Space was not set");
        }

        return fullGroupName;
    }

    /**
     * Does nothing if the exact name is already in the space's cached list (case-sensitive
     * compare); otherwise it invalidates that list so the next read picks up the new group.
     */
    private void addSpaceGroupToCache(Space aSpace, String fullGroupName) {
        String[] cachedGroups = fCacheManager.getCachedSpaceGroups(aSpace);

        for (String group : cachedGroups) {
            if (fullGroupName.equals(group)) {
                //this should never happen but just being safe
                return;
            }
        }

        int arrsize = cachedGroups.length + 1;
        String[] updatedGroups = new String[arrsize];
        System.arraycopy(cachedGroups, 0, updatedGroups, 0, cachedGroups.length);
        updatedGroups[updatedGroups.length - 1] = fullGroupName;

        fCacheManager.invalidateSpaceGroups(aSpace);
    }

    /**
     * Creates a VIEWSPACE permission for the group, with the current user as creator and last
     * modifier and the current time as both dates. The permission is attached to the space object
     * first and then persisted through CSUMPermissionUtil.
     */
    private void addViewSpacePermission(Space aSpace, Group g) {
        //add view space permission to newly created group
        SpacePermission perm = new SpacePermission("VIEWSPACE", aSpace, g.getName());

        perm.setCreator(AuthenticatedUserThreadLocal.get());
        perm.setCreationDate(new Date());
        perm.setLastModifier(AuthenticatedUserThreadLocal.get());
        perm.setLastModificationDate(new Date());

        aSpace.addPermission(perm);
        fPermissionUtil.savePermission(perm);

        LOG.debug("added viewspace perm to " + g.getName());
    }
}
