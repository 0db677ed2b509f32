/*
 * Manages space groups in Confluence, meaning groups whose names match a configured prefix and
 * suffix pattern built around a space key. Most public operations pass the same gates in order:
 * space authorization, the name-pattern check, then the global group-actions toggle. A failed gate
 * writes an audit entity and throws before anything changes. Each space's group names are kept as
 * arrays in the cache manager, and create, rename and delete keep those arrays in step with the
 * group manager through addSpaceGroupToCache and cleanupGroupCache. Member additions run CSV input
 * through validateCSVUsers, which can create missing users from configured external LDAP
 * directories.
 */
package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.util.SecureRandomStringUtils;
import com.atlassian.fugue.Pair;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.atlassian.user.impl.DefaultUser;
import com.atlassian.user.impl.EntityMissingException;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.search.query.GroupNameTermQuery;
import com.atlassian.user.search.query.Query;
import com.atlassian.user.security.password.Credential;
import com.jalvevik.confluence.csum.action.ICSUMDataDefs;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.CSUMDelegatedGroupEntity;
import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.ldap.LDAPException;
import com.jalvevik.confluence.csum.ldap.LDAPLookupUtil;
import com.jalvevik.confluence.csum.ldap.LDAPUser;
import com.jalvevik.confluence.csum.rest.beans.SpaceSearchResult;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICachedConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
 * A Spring singleton with no mutable state of its own. Shared state lives in the cache manager and
 * the host managers, and the acting user is read from AuthenticatedUserThreadLocal on every call,
 * so the same instance serves every request thread.
 */
@Component
public class SpaceGroupUtil {

	private final ContentPermissionManager fContentPermManager;
	/**
	 * Source of the cached plugin configuration (patterns, toggles, auto-join groups) and of the
	 * per-space arrays of group names. Every config read in this class goes through it, except
	 * createUserViaExternalLdap, which reads config from fAos.
	 */
	private final ICSUMCacheManager fCacheManager;
	private final SpaceManager fSpaceManager;
	private final GroupManager fGroupManager;
	private final SpacePermissionManager fSpacePermissionManager;
	private final UserManager fUserManager;
	private final UserAccessor fUserAccessor;
	private final I18nResolver fI18n;
	private final CSUMPermissionUtil fPermissionUtil;
	/**
	 * Writes the audit entities recorded on gate failures and on most outcomes. It also supplies
	 * delegated groups, LDAP configurations and LDAP connection details.
	 */
	ICSUMActiveObjectService fAos;

	/**
	 * Not-found index used by removePrefixAndSuffix, matching what String.indexOf returns when
	 * there is no match.
	 */
	private static final int MINUS_ONE = -1;
	/**
	 * Length of the random alphanumeric password given to users created from external LDAP.
	 */
	private static final int RANDOM_PASSWORD_LENGTH = 22;
	public static final String NAME_EQUAL = ", name=";
	/**
	 * Separator for every CSV input here. Pieces are not trimmed except where noted, so "a, b"
	 * yields "a" and " b" with a leading space.
	 */
	public static final String COMMA = ",";

	private static final Logger LOG = LogManager.getLogger(SpaceGroupUtil.class);

	private static final String NOT_PERMITTED = "not.permitted.description";
	private static final String GROUP_ACTIONS_DISABLED = "csum.action.group.disabled";
	private static final String NO_PATTERN_MATCH = "csum.display.alert.no.pattern.match";

	private static final String NOT_AUTHORISED = "csum.error.not.authorized";

	private static final String RENAMING_SPACE_GROUP_WITH_ORIGINAL_NAME = " for renaming Space Group with original name: ";
	private static final String UNAUTHORISED_USER_ATTEMPT = "UNAUTHORIZED access attempt by user: ";
	private static final String GROUP_PERMISSION_FAILURE = "Group Action Permission failure by user: ";
	private static final String AUDIT_EVENT_CREATED_WITH_ID = ". Audit event created with ID: ";
	private static final String USER_SPACE_GROUP_PATTERN_MISMATCH = "SpaceGroupPatternMismatchException by user: ";
	private static final String FOR_ADDING = " for adding users to groups";
	/**
	 * Reason value stored in failure maps for names that could not be resolved to a user or group.
	 */
	private static final String INVALID_REASON = "invalid";
	/**
	 * Reason value given to users moved from successes to failures in addUsersToGroups because
	 * they already held a membership.
	 */
	private static final String MEMBERSHIP_REASON = "membership";
	private static final String SPACE_GROUP_NAME = ", spaceGroupName=";
	private static final String USER_NAME_CSV = ", userNameCsv=";

	/**
	 * Spring injects every collaborator. Those marked ComponentImport are taken from the host
	 * application; the cache manager, active-object service and permission util are this plugin's
	 * own beans.
	 */
	@Autowired
	public SpaceGroupUtil(ICSUMCacheManager cacheManager, @ComponentImport SpaceManager spaceManager, @ComponentImport GroupManager groupMgr,
							  @ComponentImport UserManager userMgr, ICSUMActiveObjectService aos, @ComponentImport I18nResolver i18n,
							  CSUMPermissionUtil permissionUtil, @ComponentImport UserAccessor userAccessor,
							  @ComponentImport ContentPermissionManager contentPermManager,
							  @ComponentImport SpacePermissionManager spacePermissionMgr) {
		this.fCacheManager = cacheManager;
		this.fSpaceManager = spaceManager;
		this.fGroupManager = groupMgr;
		this.fUserManager = userMgr;
		this.fAos = aos;
		this.fI18n = i18n;
		this.fPermissionUtil = permissionUtil;
		this.fUserAccessor = userAccessor;
		this.fContentPermManager = contentPermManager;
		this.fSpacePermissionManager = spacePermissionMgr;
	}


	/**
	 * Creates the group for the space by wrapping groupName in the configured prefix and suffix,
	 * grants it VIEWSPACE on the space, caches its name and audits success. Returns null without
	 * creating anything when the computed name is null, which happens only for a null space.
	 */
	public Group createSpaceGroup(Space space, String groupName) throws AuthorizationException, GroupActionNotPermittedException,
		DuplicateException, EntityException {
		Group createdGroup = null;

		// Authorization comes before the toggle check, so an unauthorized user is audited as
		// unauthorized even when group actions are off.
		if (!fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.createGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized,
				space, null, null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername() + " for Space Group creation" + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}

		if (!this.fCacheManager.getCachedConfig().isGroupActionsPermitted()) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.createGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, space, null, null,
				AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(GROUP_ACTIONS_DISABLED), null, null);
			LOG.error(GROUP_PERMISSION_FAILURE + AuthenticatedUserThreadLocal.getUsername() + " for Space Group creation" + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new GroupActionNotPermittedException(fI18n.getText(GROUP_ACTIONS_DISABLED));
		}

		// The name is composed and lowercased before the duplicate check. With prefix "SPACEKEY-",
		// no suffix and key "dev", the input " Editors " becomes "dev-editors".
		String fullGroupName = computeSpaceGroupName(space, groupName);
		if (fullGroupName != null) {
			// The duplicate check uses the fully composed name, so the same base name may exist in
			// another space under that space's own prefix.
			if (fGroupManager.getGroup(fullGroupName) != null) {
				CSUMAuditEntity auditEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.createGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error, space, null, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.error.duplicate.group", fullGroupName), null, null);
				LOG.error("DuplicateException by user: " + AuthenticatedUserThreadLocal.getUsername() + " for Space Group creation of duplicate Group: "
					+ fGroupManager.getGroup(fullGroupName) + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
				throw new DuplicateException(fI18n.getText("csum.error.duplicate.group", fullGroupName));
			}
			createdGroup = fGroupManager.createGroup(fullGroupName);
			LOG.debug("Group created: " + createdGroup.getName());
			// Permission, cache entry and success audit follow the group creation in that order,
			// so a caller sees the new group in the cache only once it can view the space.
			addViewSpacePermission(space, createdGroup);
			// Cache the group
			addSpaceGroupToCache(space, fullGroupName);
			fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.createGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.success, space, fullGroupName, null,
				AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.createGroup"), null, null);
		} else {
			LOG.error("Group name was empty");
		}
		return createdGroup;
	}

	/**
	 * Removes a space group together with its content and space permissions and drops it from the
	 * cache. The three gates run in the order authorization, pattern match, group-actions toggle.
	 * Returns true whenever it returns normally; every failure throws.
	 */
	public boolean deleteSpaceGroup(Space space, String groupName) throws AuthorizationException, SpaceGroupPatternMismatchException, GroupActionNotPermittedException, EntityException {

		if (!fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, space, groupName,
				null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername() + " for Space Group deletion" + AUDIT_EVENT_CREATED_WITH_ID
				+ auditEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}

		// The pattern check uses the name exactly as given, lowercased, against this space's
		// prefix and suffix. A group of another space is rejected here even if the caller is
		// authorized for this one.
		if (!isSpaceGroup(space, groupName)) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error, space, groupName,
					null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NO_PATTERN_MATCH), null, null);
			LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername() + " for Space Group deletion via pattern" + AUDIT_EVENT_CREATED_WITH_ID
					+ auditEntity.getID());
			throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + groupName);
		}

		if (!this.fCacheManager.getCachedConfig().isGroupActionsPermitted()) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, space, groupName,
				null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(GROUP_ACTIONS_DISABLED), null, null);
			LOG.error(GROUP_PERMISSION_FAILURE + AuthenticatedUserThreadLocal.getUsername() + " for Space Group deletion" + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new GroupActionNotPermittedException(fI18n.getText(GROUP_ACTIONS_DISABLED));
		}

		// The validation result is not used here. The only effect of this call on deletion is that
		// an EntityException from a group lookup aborts before anything is removed.
		validateSpaceGroups(space, groupName);
		boolean success = false;

		try {
			Group group = fGroupManager.getGroup(groupName);

			if (group == null) {
				String msg = "Unable to find user group for deletion with name: " + groupName;
				fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error, space, groupName, null,
					AuthenticatedUserThreadLocal.getUsername(), msg, null, null);
				LOG.error(msg);

				throw new EntityMissingException("Group was not found with groupName: " + groupName);
			}

			// Content-level group permissions are removed by name before the group object is
			// deleted, while the name still identifies a live group.
			this.fContentPermManager.removeAllGroupPermissions(group.getName());

			// The success audit is written before the space permissions and the group itself are
			// removed. An exception after this point still leaves a success record, followed by an
			// error record from the catch.
			fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.success, space, groupName, null,
				AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.removeGroup"), null, null);
			removeAllPermissions(group);
			fGroupManager.removeGroup(group);

			// Force manual update on cache
			cleanupGroupCache(space);

			success = true;
		} catch (EntityException eme) {
			fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error, space, groupName, null,
				AuthenticatedUserThreadLocal.getUsername(), eme.getLocalizedMessage(), null, null);
			LOG.error("Error getting group for delete: " + groupName, eme);
			throw eme;
		}
		return success;
	}

	/**
	 * Scans the global spaces in the order the space manager returns them and gives back the first
	 * one whose pattern matches the name, or null. With neither a prefix nor a suffix configured,
	 * every space matches and the first global space is returned.
	 */
	public Space getSpaceForGroup(String groupName) {
		Space matchingSpace = null;
		List<Space> globalSpaces = this.fSpaceManager.getAllSpaces(SpacesQuery.newQuery().withSpaceType(SpaceType.GLOBAL).build());

		for (Space aSpace : globalSpaces) {
			if (isSpaceGroup(aSpace, groupName)) {
				matchingSpace = aSpace;
				break;
			}
		}
		return matchingSpace;
	}

	/**
	 * Tests whether the name fits this space's pattern, ignoring case. A null prefix or suffix
	 * pattern imposes no constraint. "SPACEKEY" is replaced only in that exact upper case, and
	 * spaces are not trimmed from groupName.
	 */
	public boolean isSpaceGroup(Space aSpace, String groupName) {
		ICachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
		String prefix = cachedConfig.getGroupPrefixPattern();
		String suffix = cachedConfig.getGroupSuffixPattern();

		String lcGroupName = groupName.toLowerCase();
		// With prefix "SPACEKEY-" and key "dev", prefixStr is "dev-". The name "DEV-Editors"
		// lowercases to "dev-editors", which starts with it.
		String prefixStr = prefix != null ? prefix.trim().replace("SPACEKEY", aSpace.getLowerKey()).toLowerCase() : "";
		String suffixStr = suffix != null ? suffix.trim().replace("SPACEKEY", aSpace.getLowerKey()).toLowerCase() : "";

		boolean isPrefixMatch = prefix == null || lcGroupName.startsWith(prefixStr);
		// The suffix is tested only after the prefix matched, so the result is true only if both
		// parts fit.
		boolean isSuffixMatch = isPrefixMatch && (suffix == null || lcGroupName.endsWith(suffixStr));
		return isPrefixMatch && isSuffixMatch;
	}

	/**
	 * Runs the same three gates as deletion for a rename of oldName. It then returns whether
	 * oldName is both listed in this space's cache (ignoring case) and resolves to an existing
	 * group. A name that passes the gates but is missing from the cache yields false rather than
	 * an exception.
	 */
	public boolean validateRenameGroupIsAllowed(Space space, String oldName) throws SpaceGroupPatternMismatchException, GroupActionNotPermittedException, AuthorizationException, EntityException {
		ICachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
		CSUMAuditEntity auditEntity;

		if (!this.fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, space,
					oldName, null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
					+ RENAMING_SPACE_GROUP_WITH_ORIGINAL_NAME + oldName + AUDIT_EVENT_CREATED_WITH_ID + failedDeleteEntity.getID());
			throw new AuthorizationException(this.fI18n.getText(NOT_PERMITTED));
		}

		if (!isSpaceGroup(space, oldName)) {
			auditEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error, space,
					oldName, null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NO_PATTERN_MATCH), null, null);
			LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername()
					+ RENAMING_SPACE_GROUP_WITH_ORIGINAL_NAME + oldName + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + oldName);
		}

		if (!cachedConfig.isGroupActionsPermitted()) {
			auditEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, space, oldName,
					null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(GROUP_ACTIONS_DISABLED), null, null);
			LOG.error(GROUP_PERMISSION_FAILURE + AuthenticatedUserThreadLocal.getUsername()
					+ " for renaming Space Group via pattern with original name: " + oldName + AUDIT_EVENT_CREATED_WITH_ID
					+ auditEntity.getID());
			throw new GroupActionNotPermittedException(fI18n.getText(GROUP_ACTIONS_DISABLED));
		}

		OperationResult<Group> result = validateSpaceGroups(space, oldName);
		return !result.successes.isEmpty();
	}

	/**
	 * Copies a group's base name into another space. The gates run against the source space only;
	 * createSpaceGroup then applies its own authorization, toggle and duplicate checks against the
	 * destination.
	 */
	public Group importGroupToNewSpace(Space importFromSpace, Space importToSpace, String groupName) throws SpaceGroupPatternMismatchException, GroupActionNotPermittedException,
			AuthorizationException, DuplicateException, EntityException {
		ICachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
		CSUMAuditEntity auditEntity;

		if (!this.fPermissionUtil.isAuthorized(importFromSpace)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized,
					importFromSpace, groupName, null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.renamegroup.unauthorized"), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
					+ RENAMING_SPACE_GROUP_WITH_ORIGINAL_NAME + groupName + AUDIT_EVENT_CREATED_WITH_ID + failedDeleteEntity.getID());
			throw new AuthorizationException(this.fI18n.getText(NOT_PERMITTED));
		}

		if (!isSpaceGroup(importFromSpace, groupName)) {
			auditEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error, importFromSpace,
					groupName, null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.renamegroup.grouppattern"), null, null);
			LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername()
					+ RENAMING_SPACE_GROUP_WITH_ORIGINAL_NAME + groupName + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + groupName);
		}

		if (!cachedConfig.isGroupActionsPermitted()) {
			auditEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, importFromSpace, groupName,
					null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.actionnotpermitted"), null, null);
			LOG.error(GROUP_PERMISSION_FAILURE + AuthenticatedUserThreadLocal.getUsername()
					+ " for renaming Space Group via pattern with original name: " + groupName + AUDIT_EVENT_CREATED_WITH_ID
					+ auditEntity.getID());
			throw new GroupActionNotPermittedException(fI18n.getText(GROUP_ACTIONS_DISABLED));
		}

		try {
			validateSpaceGroups(importFromSpace, groupName);
			// Stripping and then recomposing changes only the affixes. From space "dev" to space
			// "ops" with prefix "SPACEKEY-", "dev-editors" gives the base "editors", which
			// createSpaceGroup turns into "ops-editors".
			String baseGroupName = removePrefixAndSuffix(importFromSpace, groupName);
			Group newGroup = createSpaceGroup(importToSpace, baseGroupName);

			// The import audit names the source space but the new group's name. A null result
			// (null destination space) gets no import audit.
			if (newGroup != null) {
				fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.importGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.success, importFromSpace, newGroup.getName(), null,
						AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.importGroup"), null, null);
			}
			return newGroup;
		} catch (DuplicateException e) {
			LOG.error("Group already exists: " + groupName + " in space: " + importToSpace.getName(), e);
			throw e;
		} catch (EntityException e) {
			LOG.error("Cannot validate groups/cannot create new groups: " + groupName + ". Initial space: " + importFromSpace + ". Destination space: " + importToSpace, e);
			throw e;
		}
	}


	/**
	 * Renames the group to its lowercase form through changeGroupName. Returns null if the group
	 * does not exist, and also when an EntityException occurs, which is logged rather than thrown.
	 */
	public Group convertToLowercase(@Nonnull Space space, @Nonnull String group) {
		Group converted = null;
		try {
			String targetName = group.toLowerCase();
			converted = changeGroupName(space, group, targetName);
		} catch (EntityException e) {
			LOG.error("Exception during group conversion to lowercase", e);
		}

		return converted;
	}


	/**
	 * Moves a group to a new name by creating a second group, copying memberships and space
	 * permissions, then deleting the original. There is no authorization or pattern gate here, so
	 * callers must apply them. Returns null and changes nothing if oldName is not found.
	 */
	private Group changeGroupName(Space space, String oldName, String newName) throws EntityException {
		Group newGroup = null;
		Group original = this.fGroupManager.getGroup(oldName);
		if (original != null) {
			// Member names are read from the original before anything is created. Names the user
			// manager cannot resolve are skipped, so those memberships are not carried over.
			final Pager<String> memberPager = this.fGroupManager.getMemberNames(original);

			newGroup = this.fGroupManager.createGroup(newName);
			for (String userStr : memberPager) {
				User user = this.fUserManager.getUser(userStr);
				if (user != null) {
					this.fGroupManager.addMembership(newGroup, user);
				}
			}
			// The permissions are captured before removeAllPermissions deletes them. Each one is
			// recreated with the same type and space under newName.
			List<SpacePermission> permissions = this.fPermissionUtil.getPermissions(oldName);
			removeAllPermissions(original);
			for (SpacePermission permission : permissions) {
				this.fPermissionUtil.savePermission(SpacePermission.createGroupSpacePermission(permission.getType(), permission.getSpace(), newName));
			}
			// The old group is removed before the cache is rebuilt, so cleanupGroupCache drops
			// oldName. The new name is then appended by addSpaceGroupToCache.
			this.fGroupManager.removeGroup(original);
			// Ensure that the old group is removed from the cache
			cleanupGroupCache(space);
			// Ensure new group is placed into the cache
			addSpaceGroupToCache(space, newName);
		}
		return newGroup;
	}


	/**
	 * Deletes every space permission that the permission util reports for the group's name, across
	 * all spaces it reports.
	 */
	private void removeAllPermissions(Group g) {
		List<SpacePermission> allocatedPerms = this.fPermissionUtil.getPermissions(g.getName());

		for (SpacePermission aPermission : allocatedPerms) {
			this.fPermissionUtil.removePermission(aPermission);
		}
	}


	/**
	 * Builds a full group name as prefix + trimmed groupName + suffix with "SPACEKEY" replaced by
	 * the space's lower key, and lowercases the result. groupName must be non-null whenever a
	 * space is given; a null space returns null.
	 */
	public String computeSpaceGroupName(Space aSpace, String groupName) {
		String fullGroupName = null;
		ICachedConfig config = this.fCacheManager.getCachedConfig();
		String prefix = config.getGroupPrefixPattern();
		String suffix = config.getGroupSuffixPattern();

		if (aSpace != null) {
			fullGroupName = ((prefix != null ? prefix.trim().replace("SPACEKEY", aSpace.getLowerKey()) : "")
					+ groupName.trim() + (suffix != null ? suffix.trim().replace("SPACEKEY", aSpace.getLowerKey()) : "")).toLowerCase();
		} else {
			LOG.debug("computeSpaceGroupName() Space was not set");
		}

		return fullGroupName;
	}

	/**
	 * Reverses computeSpaceGroupName only for the literal patterns "SPACEKEY-" and "-SPACEKEY"
	 * (compared ignoring case). Any other pattern leaves its part in place, and a name with
	 * neither affix is returned unchanged.
	 */
	public String removePrefixAndSuffix(Space importFromSpace, String oldGroupName) {
		ICachedConfig config = this.fCacheManager.getCachedConfig();
		String prefixPattern = config.getGroupPrefixPattern();
		String suffixPattern = config.getGroupSuffixPattern();
		String prefix = null;
		int prefixIndex = MINUS_ONE;
		int suffixIndex = MINUS_ONE;
		if (prefixPattern != null && prefixPattern.equalsIgnoreCase("SPACEKEY-")) {
			prefix = importFromSpace.getLowerKey().toLowerCase().concat("-");
			// indexOf is case-sensitive on the name as given, so an upper-case "DEV-editors" does
			// not match the lowercase prefix "dev-".
			prefixIndex = oldGroupName.indexOf(prefix);

		}
		if (suffixPattern != null && suffixPattern.equalsIgnoreCase("-SPACEKEY")) {
			String suffix = "-".concat(importFromSpace.getLowerKey().toLowerCase());
			// indexOf finds the first occurrence of the suffix. The base name is therefore cut at
			// the earliest "-key" in the whole name, not necessarily at its end.
			suffixIndex = oldGroupName.indexOf(suffix);

		}
		String baseGroupName;

		// Example with both patterns and key "dev": for "dev-editors-dev", prefixIndex is 0 and
		// suffixIndex is 11, so substring(4, 11) yields "editors".
		if (prefixIndex > -1 && suffixIndex > -1 && prefix != null) {
			baseGroupName = oldGroupName.substring(prefixIndex + prefix.length(), suffixIndex);
		} else if (prefixIndex > -1 && prefix != null) {
			baseGroupName = oldGroupName.substring(prefixIndex + prefix.length());
		} else if (suffixIndex > -1) {
			baseGroupName = oldGroupName.substring(0, suffixIndex);
		} else {
			baseGroupName = oldGroupName;
		}

		return baseGroupName;
	}


	/**
	 * Cleanup the cached group names, keeping only groups that still exist
	 *
	 * @param aSpace
	 * @throws EntityException
	 */
	public void cleanupGroupCache(Space aSpace) throws EntityException {
		// The kept names are the cached ones that still resolve to a group, in their original
		// order. They are written back as a fresh array.
		String[] cachedGroups = this.fCacheManager.getSpaceGroups(aSpace);
		List<String> nonmatch = new ArrayList<>();

		for (String cachedGroup : cachedGroups) {
			if (this.fGroupManager.getGroup(cachedGroup) != null) {
				nonmatch.add(cachedGroup);
			}
		}

		String[] updatedGroups = new String[nonmatch.size()];
		nonmatch.toArray(updatedGroups);

		this.fCacheManager.setSpaceGroups(aSpace, updatedGroups);
	}


	/**
	 * Drops the space's cached group array and reads it again straight away. The returned names
	 * are whatever the cache manager yields once the old entry is gone.
	 */
	public String[] refreshSpaceGroupsCache(Space space) throws AuthorizationException {
		if (!fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.getUsersOrGroups,
			ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, space, null, null, AuthenticatedUserThreadLocal.getUsername(),
			fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
				+ " for refreshing and retrieving Space Groups" + AUDIT_EVENT_CREATED_WITH_ID
				+ failedDeleteEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}
		fCacheManager.deleteSpaceGroups(space);
		return fCacheManager.getSpaceGroups(space);
	}


	public String[] getSpaceGroupsFromCache(Space space) throws AuthorizationException {
		// Same authorization gate and audit as the other read paths, followed by a plain cache
		// read.
		spaceGroupAuthorizationCheck(space);
		return this.fCacheManager.getSpaceGroups(space);
	}

	public String[] getPagedSpaceGroupsFromCache(Space space, int maxGroupRetrieval, int offset, String searchVal) throws AuthorizationException {
		spaceGroupAuthorizationCheck(space);
		// Paging and filtering are left entirely to the cache manager.
		return this.fCacheManager.getPagedSpaceGroups(space, maxGroupRetrieval, offset, searchVal);

	}

	/**
	 * Shared read-path authorization: an unauthorized caller causes an unauthorized audit under
	 * the get-users-or-groups operation, an error log and an AuthorizationException.
	 */
	private void spaceGroupAuthorizationCheck(Space space) throws AuthorizationException{
		if (!this.fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.getUsersOrGroups,
				ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, space, null, null, AuthenticatedUserThreadLocal.getUsername(),
				fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
				+ " for retrieving Space Groups" + AUDIT_EVENT_CREATED_WITH_ID
				+ failedDeleteEntity.getID());
			throw new AuthorizationException(this.fI18n.getText(NOT_PERMITTED));
		}
	}

	/**
	 * Appends a name to the space's cached array unless an exact, case-sensitive equal is already
	 * there. The stored array is replaced, not modified in place.
	 */
	public void addSpaceGroupToCache(Space aSpace, String fullGroupName) {
		String[] cachedGroups = this.fCacheManager.getSpaceGroups(aSpace);

		for (String group : cachedGroups) {
			if (fullGroupName.equals(group)) {
				return;
			}
		}

		// This is going to cause our copied array to need 1 extra space
		int arrsize = cachedGroups.length + 1;
		String[] updatedGroups = new String[arrsize];
		System.arraycopy(cachedGroups, 0, updatedGroups, 0, cachedGroups.length);
		updatedGroups[updatedGroups.length - 1] = fullGroupName;

		this.fCacheManager.setSpaceGroups(aSpace, updatedGroups);
	}

	/**
	 * Removes the first exact match of the name from the space's cached array. When there is no
	 * match, the cache is not written at all.
	 */
	public void removeSpaceGroupFromCache(Space aSpace, String originalGroupName) {
		String[] cachedGroups = this.fCacheManager.getSpaceGroups(aSpace);
		List<String> cachedGroupsList = new ArrayList<>(Arrays.asList(cachedGroups));

		for (String group : cachedGroupsList) {
			if (originalGroupName.equals(group)) {
				// Remove this match, but we cannot do it directly on the List.. need to create a new one without this instance
				cachedGroupsList.remove(group);
				String[] newCachedGroups = new String[cachedGroupsList.size()];

				int position = 0;
				for (String remainingGroup : cachedGroupsList) {
					newCachedGroups[position] = remainingGroup;
					position++;
				}
				this.fCacheManager.setSpaceGroups(aSpace, newCachedGroups);
				break;
			}
		}
	}


	/**
	 * Returns the cached names of the space that contain the query, ignoring case. A null query
	 * returns every cached name.
	 */
	public List<String> searchGroupCache(Space space, @Nullable String query) throws AuthorizationException {
		if (!this.fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.getUsersOrGroups,
				ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, space, null, null, AuthenticatedUserThreadLocal.getUsername(),
				fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
				+ " for searching Group cache" + AUDIT_EVENT_CREATED_WITH_ID
				+ failedDeleteEntity.getID());
			throw new AuthorizationException(this.fI18n.getText(NOT_PERMITTED));
		}
		List<String> matches = new ArrayList<>();

		String[] cachedGroups = this.fCacheManager.getSpaceGroups(space);

		for (String cachedGroup : cachedGroups) {
			if (query == null || cachedGroup.toLowerCase().contains(query.toLowerCase())) {
				matches.add(cachedGroup);
			}
		}
		return matches;
	}


	/**
	 * Searches all groups through the user accessor with a "contains" name query, bypassing the
	 * per-space cache. Only a global admin may call it.
	 */
	public List<String> searchGroupsAvoidCache(String queryStr) throws EntityException, AuthorizationException {
		if (!this.fPermissionUtil.isGlobalAdmin()) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.getUsersOrGroups,
				ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, null, null, null, AuthenticatedUserThreadLocal.getUsername(),
				fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
				+ " for searching Group" + AUDIT_EVENT_CREATED_WITH_ID
				+ failedDeleteEntity.getID());
			throw new AuthorizationException(this.fI18n.getText(NOT_PERMITTED));
		}

		List<String> ret = new ArrayList<>();

		Query<Group> query = new GroupNameTermQuery(queryStr, "contains");
		SearchResult<Group> result = this.fUserAccessor.findGroups(query);

		boolean lastPage;
		// Walks every page of the result, so the returned list holds all matching group names.
		do {
			List<Group> page = result.pager().getCurrentPage();

			for (Group group : page) {
				ret.add(group.getName());
			}

			lastPage = result.pager().onLastPage();
			if (!lastPage) {
				result.pager().nextPage();
			}

		} while (!lastPage);
		return ret;
	}


	/**
	 * Grants the group VIEWSPACE on the space, with the current user as creator and last modifier.
	 * The permission is attached to the space object and also saved through the permission util.
	 */
	public void addViewSpacePermission(Space aSpace, Group g) {
		SpacePermission perm = new SpacePermission("VIEWSPACE", aSpace, g.getName());
		perm.setCreator(AuthenticatedUserThreadLocal.get());
		perm.setCreationDate(new Date());
		perm.setLastModifier(AuthenticatedUserThreadLocal.get());
		perm.setLastModificationDate(new Date());

		aSpace.addPermission(perm);

		this.fPermissionUtil.savePermission(perm);
		LOG.debug("added viewspace perm to " + g.getName());
	}

	/**
	 * @param space           The current space
	 * @param spaceGroups     A csv string of all groups to add space members to
	 * @param spaceUsers      A csv string of all users to add to groups
	 * @param importViaGroups A csv string of groups to import users from to add to the space groups.
	 * @return A pair of Maps - the failed users and the invalid groups. Each is a Map of name and reason.
	 * Each failure scenario will have a reason indicating either "invalid" or "membership".
	 * @throws AuthorizationException
	 * @throws EntityException
	 * @throws SpaceGroupPatternMismatchException
	 */
	public Pair<Map<String, String>, Map<String, String>> addUsersToGroups(Space space, String spaceGroups, String spaceUsers,
																		  String importViaGroups) throws AuthorizationException, EntityException, SpaceGroupPatternMismatchException {
		// Users found already in a target group are collected here and moved to the failure map
		// once all additions are done.
		List<User> userWithMembership = new ArrayList<>();
		if (!this.fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addUserToGroup,
				ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, space, null, null, AuthenticatedUserThreadLocal.getUsername(),
				fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
				+ " for adding users to groups" + AUDIT_EVENT_CREATED_WITH_ID + failedDeleteEntity.getID());
			throw new AuthorizationException(this.fI18n.getText(NOT_PERMITTED));
		}

		// Every requested name is pattern-checked before any lookup or change, so one mismatching
		// name aborts the whole call with nothing added.
		for (String spaceGroupName : spaceGroups.split(COMMA)) {
			if (!isSpaceGroup(space, spaceGroupName)) {
				CSUMAuditEntity auditEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addUserToGroup,
					ICSUMActiveObjectService.CSUMAuditEventOutcome.error, space, spaceGroupName, null, AuthenticatedUserThreadLocal.getUsername(),
					fI18n.getText(NO_PATTERN_MATCH), null, null);
				LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername()
					+ " for adding users to groups with original name: " + spaceGroupName + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
				throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + spaceGroupName);
			}
		}

		String[] groupArr = spaceGroups.split(COMMA);
		List<Group> groups = new ArrayList<>();
		Map<String, String> invalidGroups = new HashMap<>();
		// Names that pass the pattern but have no group go to invalidGroups and are skipped. The
		// remaining groups are still processed.
		for (String groupName : groupArr) {
			Group group = this.fGroupManager.getGroup(groupName);
			if (group != null) {
				groups.add(group);
			} else {
				invalidGroups.put(groupName, INVALID_REASON);
			}
		}

		List<Group> autoGroups = new ArrayList<>();
		// Auto-join group names come from config and are not trimmed. Missing ones share
		// invalidGroups with the requested groups.
		String autoJoinGroupsStr = this.fCacheManager.getCachedConfig().getAutoJoinGroups();
		if (autoJoinGroupsStr != null && !autoJoinGroupsStr.isEmpty()) {
			String[] autoJoinGroupArr = autoJoinGroupsStr.split(COMMA);
			for (String groupName : autoJoinGroupArr) {
				Group autoGroup = this.fGroupManager.getGroup(groupName);
				if (autoGroup != null) {
					autoGroups.add(autoGroup);
				} else {
					invalidGroups.put(groupName, INVALID_REASON);
				}
			}
		}

		// importViaGroups must be non-null. An empty string splits into one empty element, which
		// getGroupMemberNamesViaImport treats as "no import groups".
		OperationResult<ConfluenceUser> userValidationResult = validateCSVUsers(space, spaceUsers, importViaGroups.split(COMMA));
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

		try {
			// Every resolved user is offered to every group, and addSingleUserToGroup rechecks
			// authorization and the add/remove rules for each pair. Its boolean result is not used
			// here.
			for (Group aGroup : groups) {
				for (ConfluenceUser aUser : userValidationResult.successes) {
					if (!this.fGroupManager.hasMembership(aGroup, aUser)) {
						addSingleUserToGroup(aUser, aGroup, space, currentUser, false);
					} else {
						userWithMembership.add(aUser);
					}
				}
			}

			// Auto-join additions pass isAutoJoin as true, so they bypass the space-group and
			// delegated-group rule applied to the requested groups.
			for (Group bGroup : autoGroups) {
				for (ConfluenceUser aUser : userValidationResult.successes) {
					if (!this.fGroupManager.hasMembership(bGroup, aUser)) {
						addSingleUserToGroup(aUser, bGroup, space, currentUser, true);
					} else {
						userWithMembership.add(aUser);
					}
				}
			}
		} catch (EntityException e) {
			fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addUserToGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error, space, null, null,
				currentUser.getName(), e.getLocalizedMessage(), null, null);
			LOG.error("Exception during addition of space group members. Related Space: " + space.getName(), e);
			throw e;
		}

		// Users that already had membership are reported as failures
		if (!userWithMembership.isEmpty()) {
			for (User user : userWithMembership) {
				ConfluenceUser matchUserToRemove = null;
				for (ConfluenceUser successUser : userValidationResult.successes) {
					if (successUser.getName().equals(user.getName())) {
						matchUserToRemove = successUser;
					}
				}

				if (matchUserToRemove != null) {
					userValidationResult.successes.remove(matchUserToRemove);
					userValidationResult.failures.put(matchUserToRemove.getName(), MEMBERSHIP_REASON);
				}
			}
		}
		// The first map holds user failures (invalid or membership) keyed by name; the second
		// holds group names that did not resolve, with the invalid reason.
		return new Pair<>(userValidationResult.failures, invalidGroups);
	}


	/**
	 * Collects the member names of the given groups in order. Duplicates across groups are kept.
	 * The array must have at least one element; an empty first element is taken to mean no groups
	 * and returns an empty array.
	 */
	public String[] getGroupMemberNamesViaImport(@Nonnull String[] importViaGroups) throws EntityException {
		List<String> userNames = new ArrayList<>();

		if (!importViaGroups[0].equalsIgnoreCase("")) {
			for (String groupName : importViaGroups) {
				Group groupObj;
				try {
					groupObj = this.fGroupManager.getGroup(groupName);
					List<String> memberNames = this.fUserAccessor.getMemberNamesAsList(groupObj);
					userNames.addAll(memberNames);

				} catch (EntityException e) {
					LOG.error("Failed to get group from confluence: " + groupName);
					throw e;
				}
			}
		}

		String[] ret = new String[userNames.size()];
		ret = userNames.toArray(ret);
		return ret;
	}


	/**
	 * Adds one user to one group after checking space authorization. The addition goes ahead only
	 * if isCSVAddOrRemoveValid allows it or isAutoJoin is true. Returns false and writes an error
	 * audit when the addition was refused or failed unexpectedly. An EntityException from the
	 * group manager is audited and rethrown.
	 */
	public boolean addSingleUserToGroup(@Nonnull ConfluenceUser user, @Nonnull Group group, Space space, ConfluenceUser currentUser, boolean isAutoJoin)
		throws EntityException, AuthorizationException {

		if (!fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addUserToGroup,
				ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, space, null, null, AuthenticatedUserThreadLocal.getUsername(),
				fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
				+ " for adding Group members" + AUDIT_EVENT_CREATED_WITH_ID + failedDeleteEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}

		boolean successfulOperation = true;
		try {
			Objects.requireNonNull(user);
			Objects.requireNonNull(group);
			Objects.requireNonNull(space);

			// Stale names are pruned from this space's cache on every single addition, so a bulk
			// add rebuilds the cache once per user and group pair.
			cleanupGroupCache(space);

			//Space Group could have been removed from cache due to updates
			if (!isCSVAddOrRemoveValid(group, currentUser, space) && !isAutoJoin) {

				// These branches only choose the log message. The outcome is false in every case,
				// and the error audit comes from createFailedUserAdditionCreationMessage below.
				if (!isSpaceGroup(space, group.getName())) {
					LOG.info("User: " + user.getName() + " not added to group: " + group.getName() + ". Group is not a Space Group or listed as an auto-join group.");
				} else if (this.fGroupManager.hasMembership(group, user)) {
					LOG.info("User: " + user.getName() + " already has group membership for Group: " + group);
				} else {
					LOG.error("User should have been added, but did not for some unknown reason");
					fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addUserToGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error,
							space, group.getName(), user.getKey().getStringValue(), currentUser.getName(), null, null, null);
				}

				successfulOperation = false;
			} else {
				this.fGroupManager.addMembership(group, user);
				fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addUserToGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.success,
						space, group.getName(), user.getKey().getStringValue(), currentUser.getName(), null, null, null);
			}

		} catch (EntityException e) {
			LOG.error("EntityException when adding user: " + user.getName() + " to group: " + group.getName(), e);
			fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addUserToGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error,
					space, group.getName(), user.getKey().getStringValue(), currentUser.getName(), null, null, null);
			throw e;
		} catch (Exception e) {
			successfulOperation = false;
			LOG.error("Exception adding user: " + user.getName() + " to group: " + group.getName(), e);
			createFailedUserAdditionCreationMessage(currentUser, space, group, user);
		}

		if (!successfulOperation) {
			createFailedUserAdditionCreationMessage(currentUser, space, group, user);
		}

		return successfulOperation;
	}


	/**
	 * Writes an error audit for a failed addition, leaving out the acting user's name when there
	 * is no current user.
	 */
	private void createFailedUserAdditionCreationMessage(ConfluenceUser currentUser, Space space, Group group, ConfluenceUser user) {
		LOG.error("Failed adding user: " + user.getName() + " to group: " + group.getName());
		if (currentUser != null) {
			fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addUserToGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error,
					space, group.getName(), user.getKey().getStringValue(), currentUser.getName(), null, null, null);

		} else {
			fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addUserToGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error,
					space, group.getName(), user.getKey().getStringValue(), null, null, null, null);

		}
	}


	/**
	 * Turns a CSV of names plus the members of import groups into resolved users (successes) and
	 * unresolved names with the invalid reason (failures). Duplicate names are not collapsed, so a
	 * user listed twice appears twice in successes.
	 */
	public OperationResult<ConfluenceUser> validateCSVUsers(Space forSpace, String usersCSV, @Nonnull String[] importViaGroups) throws EntityException {
		List<ConfluenceUser> validUsers = new ArrayList<>();
		Map<String, String> invalidUsers = new HashMap<>();

		String[] spaceUsersArr;
		String[] usersFromImport;
		String[] allUsers;

		if (usersCSV != null) {
			spaceUsersArr = usersCSV.split(COMMA);
		} else {
			spaceUsersArr = new String[0];
		}

		// CSV names come first and import-group members follow. With "a,b" and one import group
		// holding "c", allUsers is ["a", "b", "c"].
		if (importViaGroups.length > 0) {
			usersFromImport = getGroupMemberNamesViaImport(importViaGroups);
			int spaceUsersArrLen = spaceUsersArr.length;
			int usersFromImportLen = usersFromImport.length;

			allUsers = new String[spaceUsersArrLen + usersFromImportLen];
			System.arraycopy(spaceUsersArr, 0, allUsers, 0, spaceUsersArrLen);
			System.arraycopy(usersFromImport, 0, allUsers, spaceUsersArrLen, usersFromImportLen);
		} else {
			allUsers = spaceUsersArr;
		}

		// Any exception here is logged and swallowed, so the result holds only the users handled
		// before the failure.
		try {
			ICachedConfig cachedConfig = fCacheManager.getCachedConfig();

			for (String spaceUser : allUsers) {
				String userStr = spaceUser.trim();

				// Names are trimmed before lookup, and blank entries such as those from "a,,b" are
				// skipped.
				if (!userStr.isEmpty()) {
					ConfluenceUser aUser = this.fUserAccessor.getUserByName(userStr);

					if (aUser != null) {
						LOG.debug("Found valid User with name: " + userStr);
						validUsers.add(aUser);
					} else if (cachedConfig.isCreateUsersEnabled()) {
						LOG.debug("User with name: " + userStr + " not found, but createUsers enabled - attempting to create user via LDAP config");

						attemptNewLDAPUserCreation(forSpace, validUsers, invalidUsers, userStr);
					} else {
						LOG.debug("UserAccessor could not find user with name: " + userStr);
						invalidUsers.put(userStr, INVALID_REASON);
					}
				}
			}
		} catch (Exception e) {
			LOG.error("Exception occurred during validation of users for operation", e);
		}

		return new OperationResult<>(validUsers, invalidUsers);
	}

	/**
	 * Tries to create a missing user from external LDAP. The result is added to validUsers, or the
	 * name is recorded as invalid when creation returns null or throws. Exceptions are logged, not
	 * propagated.
	 */
	private void attemptNewLDAPUserCreation(Space forSpace, List<ConfluenceUser> validUsers, Map<String, String> invalidUsers, String userStr) {
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		ConfluenceUser aUser = null;
		try {
			// The thread's context class loader is switched to the one that loaded javax.mail's
			// Session for the duration of the lookup. The finally block restores the original
			// loader even when the lookup throws.
			Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
			aUser = createUserViaExternalLdap(forSpace, userStr);
		} catch (Exception e) {
			LOG.error("Couldn't lookup LDAP user " + userStr + ": " + e.getLocalizedMessage(), e);
		} finally {
			Thread.currentThread().setContextClassLoader(originalClassLoader);
		}

		if (aUser != null) {
			validUsers.add(aUser);
		} else {
			invalidUsers.put(userStr, INVALID_REASON);
		}
	}


	/**
	 * Looks the name up in each selected external LDAP directory, in the order the configurations
	 * are stored, and creates a local user from the first directory that returns a result. The new
	 * user then joins the configured auto-join groups. Returns null when the user manager cannot
	 * create users, when no directories are selected, or when no directory finds the name.
	 */
	private ConfluenceUser createUserViaExternalLdap(Space forSpace, String username) throws LDAPException {
		if (!this.fUserManager.isCreative()) {
			LOG.error("Users can't be created right now: " + username);
			return null;
		}

		ConfluenceUser createdUser = null;

		ICachedConfig config = this.fAos.getCachedConfig();
		String ldapCsvIds = config.getExtLdapDirectories();

		if (ldapCsvIds != null && !ldapCsvIds.isEmpty()) {
			CSUMLdapConfigEntity[] allLdapConfigs = this.fAos.getLdapConfigs();
			if (allLdapConfigs != null && allLdapConfigs.length > 0) {

				Set<Long> selectedLdapDirectories = new HashSet<>();

				// Auto-join names are trimmed here, unlike in addUsersToGroups.
				String csvAutoJoinGroups = config.getAutoJoinGroups();
				String[] autoJoinGroups = null;
				if (csvAutoJoinGroups != null) {
					autoJoinGroups = csvAutoJoinGroups.split(COMMA);
					for (int i = 0; i < autoJoinGroups.length; i++) {
						autoJoinGroups[i] = autoJoinGroups[i].trim();
					}
				}

				String[] ldapCsvIdsArr = ldapCsvIds.split(COMMA);

				// Directory IDs must be plain numbers. A non-numeric or space-padded entry makes
				// Long.valueOf throw, which attemptNewLDAPUserCreation turns into an invalid-user
				// result.
				for (String ldapConfigId : ldapCsvIdsArr) {
					selectedLdapDirectories.add(Long.valueOf(ldapConfigId));
				}

				LdapDetailsDTO dto;
				for (CSUMLdapConfigEntity anLdapConfig : allLdapConfigs) {
					if (selectedLdapDirectories.contains((long) (anLdapConfig.getID()))) {
						LOG.info("Checking ext ldap: id=" + anLdapConfig.getID() + NAME_EQUAL + anLdapConfig.getLdapConfigName());
						dto = this.fAos.getLdapDto(anLdapConfig);
						LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto);

						// The username is escaped before it goes into the filter. With a user
						// attribute of "uid", the name "a*b" gives the filter "(uid=a\2ab)".
						List<LDAPUser> ldapResults = lookupUtil.searchFor("(" + dto.getLdapUserAttr() + "=" + escapeLdapFilterValue(username) + ")");
						if (ldapResults != null && !ldapResults.isEmpty()) {
							// Only the first entry returned by the directory is used.
							LDAPUser ldapUser = ldapResults.get(0);

							if (ldapUser != null) {
								createdUser = createUser(forSpace, anLdapConfig, ldapUser);
								if (createdUser == null) {
									throw new LDAPException("Unable to create user from LDAP configuration: " + ldapUser.getUserId());
								} else if (autoJoinGroups != null) {
									for (String autoJoinGroup : autoJoinGroups) {
										try {
											Group group = this.fGroupManager.getGroup(autoJoinGroup);
											if (group != null) {
												this.fGroupManager.addMembership(group, createdUser);
												this.fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addUserToGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.success,
														forSpace, group.getName(), createdUser.getKey().getStringValue(), AuthenticatedUserThreadLocal.getUsername(), "auto-joined group",
														null, null);
											} else {
												this.fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addUserToGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error, forSpace,
														autoJoinGroup, createdUser.getKey().getStringValue(), AuthenticatedUserThreadLocal.getUsername(), "group not found", null, null);
											}
										} catch (EntityException | IllegalArgumentException ee) {
											this.fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addUserToGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error, forSpace,
													autoJoinGroup, createdUser.getKey().getStringValue(), AuthenticatedUserThreadLocal.getUsername(), ee.getLocalizedMessage(), null, null);
										}
									}
								}
								// Once a user is created from one directory, later directories are
								// not searched.
								break;
							}
						} else {
							LOG.debug("Searched for user '" + username + "' in ldap repo #" + anLdapConfig.getID() + " but was not found through username attr: " +
									anLdapConfig.getUsernameAttr());
						}
					}
				}
			}
		} else {
			LOG.info("No external LDAP configs defined for user creation");
		}

		return createdUser;
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP search filter value.
	 */
	private static String escapeLdapFilterValue(String value) {
		// Replaces each filter metacharacter with a backslash and its two-digit hex code, so "(a)"
		// becomes "\28a\29" and all other characters pass through unchanged.
		StringBuilder sb = new StringBuilder(value.length());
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
	 * Creates a local user from the LDAP entry's user ID, full name and email, with a random
	 * password. A success audit names the source directory. Returns null if the user accessor
	 * returns null.
	 */
	@Nullable
	private ConfluenceUser createUser(Space forSpace, CSUMLdapConfigEntity anLdapConfig, LDAPUser ldapUser) {
		ConfluenceUser createdUser;
		// The user receives a generated secret of 22 alphanumeric characters; it is not stored or
		// returned anywhere by this class.
		String randomPassword = SecureRandomStringUtils.getInstance().randomAlphanumericString(RANDOM_PASSWORD_LENGTH);
		DefaultUser userTemplate = new DefaultUser(ldapUser.getUserId(), ldapUser.getFullName(), ldapUser.getEmail());
		createdUser = this.fUserAccessor.createUser(userTemplate, Credential.unencrypted(randomPassword));

		if (createdUser != null) {
			LOG.info("Successfully created user [" + createdUser.getName() + "/ " + createdUser.getFullName() + "/ " + createdUser.getEmail() + "]");
			String summary = "Created user from external ldap [id=" + anLdapConfig.getID() + NAME_EQUAL + anLdapConfig.getLdapConfigName() + "]";
			this.fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.createUser, ICSUMActiveObjectService.CSUMAuditEventOutcome.success, forSpace, null,
					createdUser.getKey().getStringValue(), AuthenticatedUserThreadLocal.getUsername(), summary, null, null);
		}
		return createdUser;
	}


	/**
	 * Sorts the given names into groups that are listed in the space's cache and exist
	 * (successes), and names that are not cached or do not resolve (failures, invalid reason).
	 */
	OperationResult<Group> validateSpaceGroups(Space space, String... spaceGroupsArr) throws EntityException {
		String[] cachedGroups = this.fCacheManager.getSpaceGroups(space);

		List<Group> valid = new ArrayList<>();
		Map<String, String> invalid = new HashMap<>();

		try {
			for (String aSpaceGroup : spaceGroupsArr) {
				boolean groupMatch = false;
				for (String cachedGroup : cachedGroups) {
					// The cache match trims the requested name and ignores case, so " Dev-Editors"
					// matches the cached "dev-editors".
					if (cachedGroup.equalsIgnoreCase(aSpaceGroup.trim())) {
						groupMatch = true;
						break;
					}
				}

				if (!groupMatch) {
					invalid.put(aSpaceGroup, INVALID_REASON);
				} else {
					// The group lookup uses the untrimmed name, so a name that matched only after
					// trimming can still resolve to no group and be marked invalid.
					Group group = this.fGroupManager.getGroup(aSpaceGroup);

					if (group != null) {
						valid.add(group);
					} else {
						invalid.put(aSpaceGroup, INVALID_REASON);
					}
				}
			}
		} catch (EntityException e) {
			LOG.error("Exception occurred during validation of groups for operation", e);
			throw e;
		}

		return new OperationResult<>(valid, invalid);
	}


	/**
	 * Returns one page of a space group's members after the authorization and pattern gates. All
	 * member names are gathered first, filtered by searchVal when one is given, and the offset and
	 * maxRows are then applied to that whole list.
	 */
	public List<User> getPagedSpaceGroupMembers(Space space, String groupName, int maxRows, int offset, String searchVal)
		throws AuthorizationException, EntityException, SpaceGroupPatternMismatchException {

		if (!this.fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.getUsersOrGroups,
				ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, space, null, null, AuthenticatedUserThreadLocal.getUsername(),
				this.fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
				+ " for adding users to groups" + AUDIT_EVENT_CREATED_WITH_ID + failedDeleteEntity.getID());
			throw new AuthorizationException(this.fI18n.getText(NOT_PERMITTED));
		}

		if (!isSpaceGroup(space, groupName)) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.getUsersOrGroups,
				ICSUMActiveObjectService.CSUMAuditEventOutcome.error, space, groupName, null, AuthenticatedUserThreadLocal.getUsername(),
				fI18n.getText(NO_PATTERN_MATCH), null, null);
			LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername()
				+ " for retrieving Space Group members from group with original name: "
				+ groupName + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new SpaceGroupPatternMismatchException(this.fI18n.getText(NO_PATTERN_MATCH) + ": " + groupName);
		}

		List<User> memberList = new ArrayList<>();
		Group group = this.fGroupManager.getGroup(groupName);

		if (group == null) {
			LOG.error("Unable to find user group with name: " + groupName);
			throw new EntityMissingException(this.fI18n.getText("error.group.not.found") + ": " + groupName);
		}

		// A group that exists but has no members skips all paging and returns an empty list.
		Pager<String> membersPager = this.fGroupManager.getMemberNames(group);

		if (!membersPager.isEmpty()) {
			boolean notLastPage = true;

			String disabledUserHandlingCacheCheck = this.fCacheManager.getCachedConfig().getDisabledUserHandling();
			// An unset setting defaults to show. A stored value that is not an enum constant makes
			// valueOf throw IllegalArgumentException.
			ICSUMDataDefs.DISABLED_USER_HANDLING disabledUserHandling =
				disabledUserHandlingCacheCheck != null
					? ICSUMDataDefs.DISABLED_USER_HANDLING.valueOf(disabledUserHandlingCacheCheck)
					: ICSUMDataDefs.DISABLED_USER_HANDLING.show;

			List<String> pagedMembers = new ArrayList<>();
			do {
				List<String> currentMemberPage = membersPager.getCurrentPage();
				if (currentMemberPage != null && !currentMemberPage.isEmpty()) {

					// The search is a case-sensitive substring match on the user name. When hiding
					// is configured, deactivated users are dropped here and checked again in
					// addUsersToList.
					if (searchVal != null && !searchVal.isEmpty()) {
						List<String> filteredMemberPage = new ArrayList<>();

						for (String member : currentMemberPage) {
							User aUser = this.fUserManager.getUser(member);
							if (((disabledUserHandling == ICSUMDataDefs.DISABLED_USER_HANDLING.hide && !fUserAccessor.isDeactivated(aUser)) ||
								(disabledUserHandling == ICSUMDataDefs.DISABLED_USER_HANDLING.show)) && aUser.getName().contains(searchVal)) {
								filteredMemberPage.add(member);
							}
						}
						pagedMembers.addAll(filteredMemberPage);
					} else {
						pagedMembers.addAll(currentMemberPage);
					}
				}

				// Handle paging through results if needed
				if (membersPager.onLastPage()) {
					notLastPage = false;
				} else {
					membersPager.nextPage();
				}

			} while (notLastPage);
			// Example: with 10 gathered names, offset 4 and maxRows 3, positions 4, 5 and 6 are
			// examined. If one of them is hidden as deactivated, only 2 users come back.
			addUsersToList(pagedMembers, memberList, disabledUserHandling, offset, maxRows);
		}


		return memberList;
	}


	public int getTotalGroupsCount(Space space) {
		// The count comes from the cached array, not from the group manager.
		String[] spaceGroups = this.fCacheManager.getSpaceGroups(space);
		int ret = spaceGroups.length;

		return ret;
	}

	/**
	 * Counts cached names that contain searchVal, case-sensitively. This differs from
	 * searchGroupCache, which ignores case. A null or empty searchVal counts every cached name.
	 */
	public int getFilteredGroupsCount(Space space, String searchVal) {
		int ret = 0;
		String[] spaceGroups = this.fCacheManager.getSpaceGroups(space);

		if (searchVal != null && !searchVal.isEmpty()) {
			for (String spaceGroup : spaceGroups) {
				if (spaceGroup.contains(searchVal)) {
					ret++;
				}
			}
		} else {
			ret = spaceGroups.length;
		}

		return ret;
	}

	/**
	 * Counts every member name on every page, including deactivated users. An EntityException is
	 * logged and the count reached so far is returned.
	 */
	public int getTotalMembersCount(String groupName) {
		int ret = 0;
		Group group;
		try {
			group = this.fGroupManager.getGroup(groupName);
			Pager<String> membersPager = this.fGroupManager.getMemberNames(group);

			if (!membersPager.isEmpty()) {
				boolean notLastPage = true;

				do {
					List<String> currentMemberPage = membersPager.getCurrentPage();
					if (currentMemberPage != null && !currentMemberPage.isEmpty()) {
						ret += currentMemberPage.size();
					}

					// Handle paging through results if needed
					if (membersPager.onLastPage()) {
						notLastPage = false;
					} else {
						membersPager.nextPage();
					}

				} while (notLastPage);
			}
		} catch (EntityException e) {
			LOG.error("Unable to retrieve total group member count", e);
		}
		return ret;
	}

	/**
	 * Like getTotalMembersCount, but with a non-empty searchVal each page is counted through
	 * getFilterMemberPageCount. There is no deactivation filter, so hidden users are still
	 * counted.
	 */
	public int getFilteredMembersCount(String groupName, String searchVal) {
		int ret = 0;
		Group group;

		try {
			group = this.fGroupManager.getGroup(groupName);
			Pager<String> membersPager = this.fGroupManager.getMemberNames(group);

			if (!membersPager.isEmpty()) {
				boolean notLastPage = true;

				do {
					List<String> currentMemberPage = membersPager.getCurrentPage();
					if (currentMemberPage != null && !currentMemberPage.isEmpty()) {

						int totalOnPage;
						if (searchVal != null && !searchVal.isEmpty()) {
							totalOnPage = getFilterMemberPageCount(currentMemberPage, searchVal);
						} else {
							totalOnPage = currentMemberPage.size();
						}
						ret += totalOnPage;
					}

					// Handle paging through results if needed
					if (membersPager.onLastPage()) {
						notLastPage = false;
					} else {
						membersPager.nextPage();
					}

				} while (notLastPage);
			}
		} catch (EntityException e) {
			LOG.error("Unable to retrieve filtered member count", e);
		}

		return ret;
	}

	/**
	 * Counts members whose resolved user name contains searchVal, case-sensitively. An empty
	 * searchVal counts every member.
	 */
	public int getFilterMemberPageCount(List<String> memberPage, String searchVal) throws EntityException {
		int ret = 0;
		for (String member : memberPage) {
			User aUser = this.fUserManager.getUser(member);
			String userName = aUser.getName();
			if (!searchVal.equals("")) {
				if (userName.contains(searchVal)) {
					ret++;
				}
			} else {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * @param space     The current Space where the group with groupName lives
	 * @param groupName The Space Group for retrieving members
	 * @return A list of Users for a Space Group
	 * @throws AuthorizationException
	 * @throws EntityException
	 * @throws SpaceGroupPatternMismatchException
	 */
	public List<User> getSpaceGroupMembers(Space space, String groupName) throws AuthorizationException, EntityException, SpaceGroupPatternMismatchException {

		if (!this.fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.getUsersOrGroups,
				ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, space, null, null, AuthenticatedUserThreadLocal.getUsername(),
				this.fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
				+ " for adding users to groups" + AUDIT_EVENT_CREATED_WITH_ID + failedDeleteEntity.getID());
			throw new AuthorizationException(this.fI18n.getText(NOT_PERMITTED));
		}

		if (!isSpaceGroup(space, groupName)) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.getUsersOrGroups,
				ICSUMActiveObjectService.CSUMAuditEventOutcome.error, space, groupName, null, AuthenticatedUserThreadLocal.getUsername(),
				fI18n.getText(NO_PATTERN_MATCH), null, null);
			LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername()
				+ " for retrieving Space Group members from group with original name: "
				+ groupName + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new SpaceGroupPatternMismatchException(this.fI18n.getText(NO_PATTERN_MATCH) + ": " + groupName);
		}

		List<User> memberList = new ArrayList<>();
		Group group = this.fGroupManager.getGroup(groupName);

		if (group == null) {
			LOG.error("Unable to find user group with name: " + groupName);
			throw new EntityMissingException(this.fI18n.getText("error.group.not.found") + ": " + groupName);
		}

		// Unlike the paged variant, there is no search filter here. Each page's users are added
		// straight away, with only the deactivation setting applied.
		Pager<String> membersPager = this.fGroupManager.getMemberNames(group);

		if (!membersPager.isEmpty()) {
			boolean notLastPage = true;

			String disabledUserHandlingCacheCheck = this.fCacheManager.getCachedConfig().getDisabledUserHandling();
			ICSUMDataDefs.DISABLED_USER_HANDLING disabledUserHandling =
				disabledUserHandlingCacheCheck != null
					? ICSUMDataDefs.DISABLED_USER_HANDLING.valueOf(disabledUserHandlingCacheCheck)
					: ICSUMDataDefs.DISABLED_USER_HANDLING.show;

			do {
				List<String> currentMemberPage = membersPager.getCurrentPage();
				if (currentMemberPage != null && !currentMemberPage.isEmpty()) {
					addUsersToList(currentMemberPage, memberList, disabledUserHandling);
				}

				// Handle paging through results if needed
				if (membersPager.onLastPage()) {
					notLastPage = false;
				} else {
					membersPager.nextPage();
				}

			} while (notLastPage);
		}

		return memberList;
	}

	/**
	 * Remove users based on user names and groups to import from.
	 *
	 * @param space               - the confluence space
	 * @param spaceGroupCsv
	 * @param userNameCsv
	 * @param membershipGroupsCsv
	 * @param currentUser
	 * @return the names of users that could not be removed
	 * @throws AuthorizationException
	 * @throws SpaceGroupPatternMismatchException
	 * @throws EntityException
	 * @throws DuplicateException
	 */
	public List<String> removeGroupMembers(Space space, @Nonnull String spaceGroupCsv, String userNameCsv, String membershipGroupsCsv, ConfluenceUser currentUser) throws AuthorizationException,
			SpaceGroupPatternMismatchException, EntityException, DuplicateException {
		// Names that could not be removed collect here: users who were not members, and users
		// protected from removing themselves. A user can appear once for each group processed.
		List<String> failedToRemove = new ArrayList<>();
		Group spaceGroup;

		if (!this.fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup,
				ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, space, null, null, AuthenticatedUserThreadLocal.getUsername(),
				fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
				+ " for removing Group members" + AUDIT_EVENT_CREATED_WITH_ID + failedDeleteEntity.getID());
			throw new AuthorizationException(this.fI18n.getText(NOT_PERMITTED));
		}

		String[] spaceGroupNames = spaceGroupCsv.split(COMMA);

		// Users are resolved before the groups are validated. Names or import groups that cannot
		// be found are logged and skipped, not reported as failures. Both CSV arguments must be
		// non-null.
		Set<ConfluenceUser> usersToRemove = getUsersToRemove(userNameCsv, membershipGroupsCsv);

		// check the space groups against the cache
		validateSpaceGroups(space, spaceGroupNames);

		// Groups are processed in order, and an exception stops the loop. Removals already made
		// for earlier groups stay in place.
		for (String spaceGroupName : spaceGroupNames) {
			try {
				spaceGroup = this.fGroupManager.getGroup(spaceGroupName);
			} catch (EntityException ee) {
				fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup,
					ICSUMActiveObjectService.CSUMAuditEventOutcome.error, space, spaceGroupName, null,
					AuthenticatedUserThreadLocal.getUsername(), ee.getLocalizedMessage(), null, null);
				LOG.error("removeGroupMembers() EntityException during getGroup [space=" + space.getKey() + SPACE_GROUP_NAME +
					spaceGroupName + USER_NAME_CSV + userNameCsv + ", " + membershipGroupsCsv + "] : " + ee.getLocalizedMessage(), ee);
				throw ee;
			}

			if (spaceGroup == null) {
				LOG.error("Unable to find user group with name: " + spaceGroupName);
				throw new EntityMissingException("Group was not found with groupName: " + spaceGroupName);
			}

			// A null currentUser skips the add/remove rule entirely. Otherwise a group that fails
			// the rule aborts the call with a pattern-mismatch exception, even if it is a space
			// group of another kind.
			if (currentUser == null ||  isCSVAddOrRemoveValid(spaceGroup, currentUser, space)) {
				// With nothing to remove, only an error audit is written for the group and no
				// membership changes.
				if (membershipGroupsCsv.isEmpty() && userNameCsv.isEmpty()) {
					fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error,
						space, spaceGroupName, null, AuthenticatedUserThreadLocal.getUsername(), null, null, null);
				} else {
					for (ConfluenceUser user : usersToRemove) {
						if (this.fGroupManager.hasMembership(spaceGroup, user)) {
							try {
								// When the setting forbids it, the acting user cannot remove
								// themselves from a group that holds global permissions. That user
								// is listed as failed and audited as unauthorized instead.
								boolean isRemoveCurrentUserAllowed = this.fCacheManager.getCachedConfig().isRemoveUserFromPermGrpPerm();
								if (!isRemoveCurrentUserAllowed && isCurrentUserToBeRemovedFromGlobalPermGroup(spaceGroup, user)) {
									failedToRemove.add(user.getName());
									fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized,
											space, spaceGroup.getName(), user.getKey().getStringValue(), AuthenticatedUserThreadLocal.getUsername(), this.fI18n.getText("csum.auditing.operation.removeUserFromGroup"),
											null, null);

								} else {
									this.fGroupManager.removeMembership(spaceGroup, user);
									fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.success,
											space, spaceGroup.getName(), user.getKey().getStringValue(), AuthenticatedUserThreadLocal.getUsername(), this.fI18n.getText("csum.auditing.operation.removeUserFromGroup"),
											null, null);
								}
							} catch (EntityException ee) {
								fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error,
										space, spaceGroup.getName(), user.getKey().getStringValue(), AuthenticatedUserThreadLocal.getUsername(), ee.getLocalizedMessage(), null, null);
								LOG.error("removeGroupMembers() EntityException during removeMembership() [space=" + space.getKey() + SPACE_GROUP_NAME +
									spaceGroupName + USER_NAME_CSV + userNameCsv + ", " + membershipGroupsCsv + "] : " + ee.getLocalizedMessage(), ee);
								throw ee;
							} catch (Exception exc) {
								fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error,
										space, spaceGroup.getName(), user.getKey().getStringValue(), AuthenticatedUserThreadLocal.getUsername(), exc.getLocalizedMessage(), null, null);
								LOG.error("removeGroupMembers() Exception during removeMembership() [space=" + space.getKey() + SPACE_GROUP_NAME + spaceGroupName +
									USER_NAME_CSV + userNameCsv + ", " + membershipGroupsCsv + "] : " + exc.getLocalizedMessage(), exc);
								throw exc;
							}
						} else {
							failedToRemove.add(user.getName());
						}
					}
				}
			} else {
				CSUMAuditEntity auditEntity = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error,
					space, spaceGroupName, null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NO_PATTERN_MATCH), null, null);
				LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername() + " for removing Space Group members from group with original name: "
					+ spaceGroupName + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
				throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + spaceGroupName);
			}
		}
		return failedToRemove;
	}

	/**
	 * True only when the group has global permissions and the target user has the same key as the
	 * acting user. Both keys must be non-null. Global groups are fetched as the groups holding
	 * permissions for a null space.
	 */
	private boolean isCurrentUserToBeRemovedFromGlobalPermGroup(Group spaceGroup, ConfluenceUser user) {
		boolean result = false;
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		Collection<Group> globalGroups = this.fSpacePermissionManager.getGroupsWithPermissions(null);
		if (globalGroups.contains(spaceGroup) && (user.getKey()!=null && currentUser.getKey()!=null) && user.getKey().equals(currentUser.getKey())) {
			result = true;
		}
		return result;
	}

	/**
	 * Gathers the users to remove into a set, so a user named directly and also found through an
	 * import group is removed once. Import-group members are added before the named users.
	 */
	private Set<ConfluenceUser> getUsersToRemove(String userNameCsv, String membershipGroupsCsv) {
		Set<ConfluenceUser> usersToRemove = new HashSet<>();

		//if we have groups to import from
		if (!membershipGroupsCsv.isEmpty()) {
			// Import group names are not trimmed and are not required to be space groups. A lookup
			// failure is audited and logged, and the remaining groups are still processed.
			String[] groupNames = membershipGroupsCsv.split(COMMA);
			for (String groupName : groupNames) {
				try {
					Group group = this.fGroupManager.getGroup(groupName);
					//not sure if import group should be validated, may not be a space group...
					if (group != null) {
						Iterable<ConfluenceUser> members = this.fUserAccessor.getMembers(group);
						members.forEach(usersToRemove::add);
					}
				} catch (EntityException ee) {
					fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error,
						null, groupName, null, null, ee.getLocalizedMessage(), null, null);
					LOG.error("Unable to locate group [" + groupName + "] " + ee.getLocalizedMessage(), ee);
				}
			}
		}

		//if we have specified which users to remove
		if (!userNameCsv.isEmpty()) {
			// Names are looked up exactly as split, without trimming, so " bob" after a comma and
			// space is not found and is only logged.
			String[] userNames = userNameCsv.split(COMMA);
			for (String userName : userNames) {
				ConfluenceUser aUser = this.fUserAccessor.getUserByName(userName);
				if (aUser != null) {
					usersToRemove.add(aUser);
				} else {
					String msg = "CSUM was not able to locate the user by name [" + userName + "], does the user actually exit in Confluence? If multiple users have " +
							"been set, exclude this user and retry to narrow the identify problem users.";
					LOG.error(msg);
				}
			}
		}
		return usersToRemove;
	}


	/**
	 * Adds the whole page with no paging window; -1 for offset and maxRows selects the unpaged
	 * branch.
	 */
	private void addUsersToList(List<String> currentMemberPage, List<User> memberList, ICSUMDataDefs.DISABLED_USER_HANDLING disabledUserHandling) throws EntityException {
		addUsersToList(currentMemberPage, memberList, disabledUserHandling, -1, -1);
	}


	/**
	 * Resolves names to users and appends them unless the setting is hide and the user is
	 * deactivated. When both offset and maxRows are zero or more, only positions offset to
	 * offset+maxRows-1 are examined, so hidden users shrink the page rather than being replaced.
	 */
	private void addUsersToList(List<String> currentMemberPage, List<User> memberList, ICSUMDataDefs.DISABLED_USER_HANDLING disabledUserHandling, int offset, int maxRows)
		throws EntityException {

		if (offset >= 0 && maxRows >= 0) {
			int count = 0;
			for (int i = 0; i < maxRows; i++) {
				if (offset + i < currentMemberPage.size() && count < maxRows) {
					String member = currentMemberPage.get(offset + i);
					User aUser = this.fUserManager.getUser(member);
					if (((disabledUserHandling == ICSUMDataDefs.DISABLED_USER_HANDLING.hide && !fUserAccessor.isDeactivated(aUser)) ||
						(disabledUserHandling == ICSUMDataDefs.DISABLED_USER_HANDLING.show))) {
						memberList.add(aUser);
						count++;
					}
				}
			}
		} else {
			for (String member : currentMemberPage) {
				User aUser = this.fUserManager.getUser(member);
				if (((disabledUserHandling == ICSUMDataDefs.DISABLED_USER_HANDLING.hide && !fUserAccessor.isDeactivated(aUser)) ||
					(disabledUserHandling == ICSUMDataDefs.DISABLED_USER_HANDLING.show))) {
					memberList.add(aUser);
				}
			}
		}
	}


	/**
	 * @param <S> The type of objects that were successfully validated/processed.
	 */
	public static class OperationResult<S> {
		/**
		 * Both collections are exposed mutable, and addUsersToGroups edits them in place. Failure
		 * keys are names and the values are reason strings.
		 */
		public final List<S> successes;
		public final Map<String, String> failures;

		public OperationResult(List<S> success, Map<String, String> fail) {
			this.successes = success;
			this.failures = fail;
		}

		public Map<String, String> getFailures() {
			return failures;
		}

		public List<S> getSuccesses() {
			return successes;
		}
	}


	/**
	 * Collects names of groups matching searchTerm with a "contains" query, stopping once max
	 * names are gathered. With max of zero or less, one name is still returned when any group
	 * matches, because the size check runs only after each addition.
	 */
	public List<String> performGroupSearch(@Nonnull String searchTerm, int max) throws EntityException {
		final Query<Group> query = buildGroupQuery(searchTerm);

		final SearchResult<Group> searchResult = this.fUserAccessor.findGroups(query);
		Pager<Group> visibleGroups = searchResult.pager();

		List<String> matches = new ArrayList<>();

		boolean exitLoop;

		do {
			List<Group> currentPage = visibleGroups.getCurrentPage();

			for (Group group : currentPage) {
				matches.add(group.getName());

				if (matches.size() >= max) {
					break;
				}
			}
			// Stops on the last page or once the limit is reached, so later pages are not fetched
			// when the limit has already been met.
			exitLoop = visibleGroups.onLastPage() || matches.size() >= max;

			if (!exitLoop) {
				visibleGroups.nextPage();
			}
		} while (!exitLoop);

		return matches;
	}

	private Query<Group> buildGroupQuery(@Nonnull String searchTerm) {
		// The "contains" match type makes the user accessor match the term anywhere in a group
		// name.
		return new GroupNameTermQuery(searchTerm, "contains");
	}


	/**
	 * Searches only the spaces in which the current user is a space admin, matching the term
	 * against the name or key, ignoring case. The first pageLimit matches, in the order the
	 * permission util returns the spaces, are kept.
	 */
	public List<SpaceSearchResult> searchForSpaces(String searchTerm, int pageLimit) {
		List<SpaceSearchResult> results = new ArrayList<>();

		List<Space> spaces = this.fPermissionUtil.getSpacesAsSpaceAdminForUser();

		String term = searchTerm.toLowerCase();

		for (Space space : spaces) {
			if (space != null) {
				String spaceName = space.getName().toLowerCase();
				String spaceKey = space.getKey().toLowerCase();

				if (spaceName.contains(term) || spaceKey.contains(term)) {
					// Matching continues after the limit is reached, but later matches are not
					// added.
					if (results.size() < pageLimit) {
						results.add(new SpaceSearchResult(space));
					}
				}
			}
		}
		return results;
	}

	/**
	 * Checks whether the current user may add or remove members of the given group. Group add/remove must be enabled, and
	 * the group must be a space group of the current space, a delegated group of the user (when delegated group actions are
	 * permitted), or the user must be a global admin and the group not one of the user's delegated groups.
	 *
	 * @param group
	 * @param currentUser
	 * @param currentSpace
	 * @return true if the add/remove is allowed
	 */
	private boolean isCSVAddOrRemoveValid(Group group, ConfluenceUser currentUser, Space currentSpace) throws EntityException {
		// Example: a global admin targets a group that is one of their delegated groups but not a
		// space group, while delegated actions are disabled. All three flags end up false, so the
		// result is false.
		boolean isValid = false;
		boolean inCurrentSpace = false;
		boolean dlgGroupNotInCurrentSpace = false;
		boolean adminUserAndNotDlgGroup = false;

		ICachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
		boolean groupAddRemovePermitted = cachedConfig.isGroupAddRemovePermitted();

		// The global add/remove toggle is checked first; when it is off, nothing else is consulted
		// and the result is false.
		if (!groupAddRemovePermitted) {
			LOG.error("Group add remove is not enabled in CSUM system config");
			return isValid;
		}

		boolean areDlgActionsPermitted = cachedConfig.isDlgGrpActPerm();
		CSUMDelegatedGroupEntity[] currentUsersDelegatedGroups = this.fAos.getDelegatedGroupsForUser(currentUser);

		if (isSpaceGroup(currentSpace, group.getName())) {
			inCurrentSpace = true;
		}

		if (currentUsersDelegatedGroups != null && currentUsersDelegatedGroups.length != 0) {
			for (CSUMDelegatedGroupEntity delegatedGroup : currentUsersDelegatedGroups) {
				if (delegatedGroup.getGroupName().equals(group.getName())) {
					dlgGroupNotInCurrentSpace = true;
					break;
				}
			}
		}

		// Admin status is evaluated before the delegated flag is cleared below. An admin whose
		// delegated group list contains this group is therefore refused the admin route even when
		// delegated actions are disabled.
		if (this.fPermissionUtil.isGlobalAdmin() && !dlgGroupNotInCurrentSpace) {
			adminUserAndNotDlgGroup = true;
		}

		// A delegated group counts only while delegated group actions are permitted in config.
		if (dlgGroupNotInCurrentSpace && !areDlgActionsPermitted) {
			dlgGroupNotInCurrentSpace = false;
		}

		if (inCurrentSpace || dlgGroupNotInCurrentSpace || adminUserAndNotDlgGroup) {
			isValid = true;
		}
		return isValid;
	}
}
