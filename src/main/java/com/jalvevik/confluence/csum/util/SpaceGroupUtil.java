package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.confluence.api.service.people.PersonService;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.util.RandomGenerator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.search.query.GroupNameTermQuery;
import com.atlassian.user.search.query.Query;
import com.atlassian.user.security.password.Credential;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvevik.confluence.csum.action.ICSUMDataDefs;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.CSUMDelegatedGroupEntity;
import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService.CSUMAuditEventOutcome;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService.CSUMOperationType;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.api.beans.AddUserOutcomeBean;
import com.jalvevik.confluence.csum.api.beans.UserBean;
import com.jalvevik.confluence.csum.ldap.LDAPException;
import com.jalvevik.confluence.csum.ldap.LDAPLookupUtil;
import com.jalvevik.confluence.csum.ldap.LDAPUser;
import com.jalvevik.confluence.csum.rest.beans.SpaceSearchResult;
import com.jalvevik.confluence.csum.service.cache.CSUMCachedDlgGroup;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.Session;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpaceGroupUtil {

	private final ContentPermissionManager fContentPermManager;
	private final ICSUMCacheManager fCacheManager;
	private final SpaceManager fSpaceManager;
	private final GroupManager fGroupManager;
	private final SpacePermissionManager fSpacePermissionManager;
	private final UserManager fUserManager;
	private final UserAccessor fUserAccessor;
	private final I18nResolver fI18n;
	private final CSUMPermissionUtil fPermissionUtil;
	private final PersonService fPersonService;
	ICSUMActiveObjectService fAos;

	private static final int MINUS_ONE = -1;
    private static final int RANDOM_PASSWORD_LENGTH = 22;

    public static final String SPACEKEY = "SPACEKEY";

    public static final String NAME_EQUAL = ", name=";
    public static final String COMMA = ",";

    public static final String DEFAULT_REGEXP = ".*";

	private static final Logger LOG = LoggerFactory.getLogger(SpaceGroupUtil.class);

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
	private static final String INVALID_REASON = "invalid";
	private static final String MEMBERSHIP_REASON = "membership";
	private static final String SPACE_GROUP_NAME = ", spaceGroupName=";
	private static final String USER_NAME_CSV = ", userNameCsv=";
	private static final String GLOBAL_CONFLUENCE_ADMIN_PERMISSION = "ADMINISTRATECONFLUENCE";
	private static final String GLOBAL_SYSTEM_ADMIN_PERMISSION = "SYSTEMADMINISTRATOR";
	private static final int PAGE_LIMIT = 200;

	@Autowired
    public SpaceGroupUtil(
			ICSUMCacheManager cacheManager,
			@ComponentImport SpaceManager spaceManager,
			@ComponentImport GroupManager groupMgr,
			@ComponentImport UserManager userMgr,
			ICSUMActiveObjectService aos,
			@ComponentImport I18nResolver i18n,
			CSUMPermissionUtil permissionUtil,
			@ComponentImport UserAccessor userAccessor,
			@ComponentImport ContentPermissionManager contentPermManager,
			@ComponentImport SpacePermissionManager spacePermissionMgr,
			@ComponentImport PersonService personService) {
    	
    	fCacheManager = cacheManager;
    	fSpaceManager = spaceManager;
    	fGroupManager = groupMgr;
    	fUserManager = userMgr;
		fAos = aos;
		fI18n = i18n;
		fPermissionUtil = permissionUtil;
		fUserAccessor = userAccessor;
		fContentPermManager = contentPermManager;
		fSpacePermissionManager = spacePermissionMgr;
		fPersonService = personService;
	}


	public Group createSpaceGroup(Space space, String groupName) throws AuthorizationException, GroupActionNotPermittedException, DuplicateException, EntityException {
		Group createdGroup = null;

		// Is the user authorized for the operation?
		if (!fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.createGroup,
					CSUMAuditEventOutcome.unauthorized, space, null, null, AuthenticatedUserThreadLocal.getUsername(),
					fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
					+ " for Space Group creation" + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}

		ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();

		// Ensure the configuration allows the Group action
		if ((cachedConfig != null) && (!cachedConfig.isGroupActionsPermitted())) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.createGroup,
					CSUMAuditEventOutcome.unauthorized, space, null, null, AuthenticatedUserThreadLocal.getUsername(),
					fI18n.getText(GROUP_ACTIONS_DISABLED), null, null);
			LOG.error(GROUP_PERMISSION_FAILURE + AuthenticatedUserThreadLocal.getUsername()
					+ " for Space Group creation" + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new GroupActionNotPermittedException(fI18n.getText(GROUP_ACTIONS_DISABLED));
		}

		String fullGroupName = computeSpaceGroupName(space, groupName);
		
		if (fullGroupName != null) {
			// Ensure that the Group name is unique
			if (fGroupManager.getGroup(fullGroupName) != null) {
				CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.createGroup, CSUMAuditEventOutcome.error,
						space, fullGroupName, null, AuthenticatedUserThreadLocal.getUsername(),
						fI18n.getText("csum.error.duplicate.group", fullGroupName), null, null);
				LOG.error("DuplicateException by user: " + AuthenticatedUserThreadLocal.getUsername()
						+ " for Space Group creation of duplicate Group: " + fGroupManager.getGroup(fullGroupName)
						+ AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
				throw new DuplicateException(
						fI18n.getText("csum.error.duplicate.group", fullGroupName));
			}

			createdGroup = fGroupManager.createGroup(fullGroupName);
			LOG.debug("Group created: " + createdGroup.getName());

			// always add space view permission
			this.addViewSpacePermission(space, createdGroup);

			fCacheManager.invalidateSpaceGroups(space);

			fAos.createAuditEntity(CSUMOperationType.createGroup, CSUMAuditEventOutcome.success, space,
					fullGroupName, null, AuthenticatedUserThreadLocal.getUsername(),
					fI18n.getText("csum.auditing.operation.createGroup"), null, null);
		} else {
			LOG.error("Group name was empty");
		}

		return createdGroup;
	}

    public boolean deleteSpaceGroup(Space space, String groupName) throws AuthorizationException, SpaceGroupPatternMismatchException, GroupActionNotPermittedException, EntityException {
    	boolean success = true;

		// Is the user authorized for the operation?
		if (!fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.removeGroup,
					CSUMAuditEventOutcome.unauthorized, space, groupName, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
					+ " for Space Group deletion" + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}

		// Ensure we have the right kind of Group name
		if (!isSpaceGroup(space, groupName)) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.removeGroup,
					CSUMAuditEventOutcome.error, space, groupName, null, AuthenticatedUserThreadLocal.getUsername(),
					fI18n.getText(NO_PATTERN_MATCH), null, null);
			LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername()
					+ " for Space Group deletion via pattern" + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + groupName);
		}

		ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();

		// Ensure the configuration allows the Group action
		if ((cachedConfig != null) && (!cachedConfig.isGroupActionsPermitted())) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.removeGroup,
					CSUMAuditEventOutcome.unauthorized, space, groupName, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(GROUP_ACTIONS_DISABLED), null, null);
			LOG.error(GROUP_PERMISSION_FAILURE + AuthenticatedUserThreadLocal.getUsername()
					+ " for Space Group deletion" + AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new GroupActionNotPermittedException(fI18n.getText(GROUP_ACTIONS_DISABLED));
		}

		// Ensure we have the right kind of Group
		validateSpaceGroups(space, groupName);
		Group protectedGroup = fGroupManager.getGroup(groupName);
		if (protectedGroup != null && (!isNotABlocklistedGroup(protectedGroup) || !isNotGlobalPermissionGroup(protectedGroup))) {
			LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername()
					+ " for Space Group deletion of blocklisted or global permission group: " + groupName);
			throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + groupName);
		}

		try {
			Group group = fGroupManager.getGroup(groupName);
			if (group == null) {
				String msg = "Unable to find user group for deletion with name: " + groupName;
				LOG.error(msg);
				throw new EntityException(msg);
			}

			// remove the content related permissions of the group
			fContentPermManager.removeAllGroupPermissions(group.getName());
			fAos.createAuditEntity(CSUMOperationType.removeGroup, CSUMAuditEventOutcome.success, space,
					groupName, null, AuthenticatedUserThreadLocal.getUsername(),
					fI18n.getText("csum.auditing.operation.removeGroup"), null, null);
			// then the remaining space permissions of the group
			this.removeAllPermissions(group);

			fGroupManager.removeGroup(group);

			fCacheManager.invalidateSpaceGroups(space);
		} catch (EntityException eme) {
			// If remove group operation fails record it in auditing then re-throw the exception.
			fAos.createAuditEntity(CSUMOperationType.removeGroup, CSUMAuditEventOutcome.error, space,
					groupName, null, AuthenticatedUserThreadLocal.getUsername(), eme.getLocalizedMessage(),
					null, null);
			LOG.error("Error getting group for delete: " + groupName, eme);
			throw eme;
		}

        return success;
    }

    public Space getSpaceForGroup(String groupName) {
		Space matchingSpace = null;
		List<Space> globalSpaces = fSpaceManager.getAllSpaces(SpacesQuery.newQuery().withSpaceType(SpaceType.GLOBAL).build());

		// find the first global space the group belongs to
		for (Space aSpace :globalSpaces) {
			if (isSpaceGroup(aSpace, groupName)) {
				matchingSpace = aSpace;
				break;
			}
		}

		return matchingSpace;
    }

    public boolean isSpaceGroup(Space aSpace, String groupName) {
        ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
        String prefix = cachedConfig.getGroupPrefixPattern();
        String suffix = cachedConfig.getGroupSuffixPattern();
        if (prefix == null && suffix == null) {
            if (aSpace == null) {
                return false;
            }
            prefix = aSpace.getLowerKey() + "-"; //NON-NLS
        }

        final String lcGroupName = groupName.toLowerCase();
        //expect both prefix and suffix to be in lower case
        String prefixStr = prefix != null ? prefix.trim().replace(SPACEKEY, aSpace.getLowerKey()).toLowerCase() : "";
        String suffixStr = suffix != null ? suffix.trim().replace(SPACEKEY, aSpace.getLowerKey()).toLowerCase() : "";
        boolean isPrefixMatch = prefix == null || lcGroupName.startsWith(prefixStr);
        boolean isSuffixMatch = isPrefixMatch && (suffix == null || lcGroupName.endsWith(suffixStr));
        return (isPrefixMatch && isSuffixMatch);
    }

	/**
	 * Validates an attempt to rename a space group.
	 * 
	 * @param space The space the group is being renamed in
	 * @param oldName The group's original name
	 * @return Whether the group is a valid Space Group
	 * @throws SpaceGroupPatternMismatchException The group name does not match the correct pattern for the Space
	 * @throws GroupActionNotPermittedException Rename group functionality is disabled
	 * @throws AuthorizationException User is not authorised to perform operation
	 * @throws EntityException An exception related to the processing of Groups
	 */
    public boolean validateRenameGroupIsAllowed(Space space, String oldName) throws SpaceGroupPatternMismatchException, GroupActionNotPermittedException, AuthorizationException, EntityException {
		ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();

		// Is the user authorized for the operation?
		if (!fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(CSUMOperationType.removeGroup,
					CSUMAuditEventOutcome.unauthorized, space, oldName, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
					+ RENAMING_SPACE_GROUP_WITH_ORIGINAL_NAME + oldName + AUDIT_EVENT_CREATED_WITH_ID
					+ failedDeleteEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}

		// Ensure we have the right kind of Group name
		if (!isSpaceGroup(space, oldName)) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.removeGroup,
					CSUMAuditEventOutcome.error, space, oldName, null, AuthenticatedUserThreadLocal.getUsername(),
					fI18n.getText(NO_PATTERN_MATCH), null, null);
			LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername()
					+ RENAMING_SPACE_GROUP_WITH_ORIGINAL_NAME + oldName + AUDIT_EVENT_CREATED_WITH_ID
					+ auditEntity.getID());
			throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + oldName);
		}

		// Ensure the configuration allows the Group action
		if (!cachedConfig.isGroupActionsPermitted()) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.removeGroup,
					CSUMAuditEventOutcome.unauthorized, space, oldName, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(GROUP_ACTIONS_DISABLED), null,
					null);
			LOG.error(GROUP_PERMISSION_FAILURE + AuthenticatedUserThreadLocal.getUsername()
					+ " for renaming Space Group via pattern with original name: " + oldName
					+ AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new GroupActionNotPermittedException(fI18n.getText(GROUP_ACTIONS_DISABLED));
		}

		// Ensure the configuration allows the Group rename action
		if (!cachedConfig.isGroupRenamePermitted()) {
			@SuppressWarnings("unused")
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.removeGroup,
					CSUMAuditEventOutcome.unauthorized, space, oldName, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(GROUP_ACTIONS_DISABLED), null,
					null);
			LOG.error("Rename group is disabled in the app configuration");
			throw new GroupActionNotPermittedException(fI18n.getText(GROUP_ACTIONS_DISABLED));
		}

		// Ensure we have the right kind of Groups
		OperationResult<Group> result = validateSpaceGroups(space, oldName);

		return !result.successes.isEmpty();
    }

	/**
	 * Clones a Space Group from one Space to another.
	 * The new Group will not be populated with any users.
	 * <p>
	 * The cloned Space Group is named after the base name of the existing Group with the prefix and suffix of the target Space
	 *
	 * @param cloneFromSpace The space the Group is to be cloned from
	 * @param cloneToSpace The space the Group is to be cloned to
	 * @param groupName The Group name to be copied
	 * @return The new Group (null if no Group name could be computed)
	 * @throws GroupActionNotPermittedException Group action functionality is disabled
	 * @throws AuthorizationException User is not authorised to perform operation
	 * @throws DuplicateException A Group with the new name already exists
	 * @throws EntityException An exception related to the processing of Groups
	 */
    public Group cloneGroupToNewSpace(Space cloneFromSpace, Space cloneToSpace, String groupName) throws SpaceGroupPatternMismatchException, GroupActionNotPermittedException, AuthorizationException, DuplicateException, EntityException {
    	
		ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
		
		// Is the user authorized for the operation?
		if (!fPermissionUtil.isAuthorized(cloneFromSpace)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(CSUMOperationType.removeGroup,
					CSUMAuditEventOutcome.unauthorized, cloneFromSpace, groupName, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.renamegroup.unauthorized"), null,
					null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
					+ RENAMING_SPACE_GROUP_WITH_ORIGINAL_NAME + groupName + AUDIT_EVENT_CREATED_WITH_ID
					+ failedDeleteEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}

		// Ensure we have the right kind of Group name
		if (!isSpaceGroup(cloneFromSpace, groupName)) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.removeGroup,
					CSUMAuditEventOutcome.error, cloneFromSpace, groupName, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.renamegroup.grouppattern"), null,
					null);
			LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername()
					+ RENAMING_SPACE_GROUP_WITH_ORIGINAL_NAME + groupName + AUDIT_EVENT_CREATED_WITH_ID
					+ auditEntity.getID());
			throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + groupName);
		}

		// Ensure the configuration allows the Group action
		if (!cachedConfig.isGroupActionsPermitted()) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.removeGroup,
					CSUMAuditEventOutcome.unauthorized, cloneFromSpace, groupName, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.actionnotpermitted"), null,
					null);
			LOG.error(GROUP_PERMISSION_FAILURE + AuthenticatedUserThreadLocal.getUsername()
					+ " for renaming Space Group via pattern with original name: " + groupName
					+ AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new GroupActionNotPermittedException(fI18n.getText(GROUP_ACTIONS_DISABLED));
		}

		try {
			validateSpaceGroups(cloneFromSpace, groupName);
			String baseGroupName = removePrefixAndSuffix(cloneFromSpace, groupName);
			Group newGroup = createSpaceGroup(cloneToSpace, baseGroupName);

			if (newGroup != null) {
				fAos.createAuditEntity(CSUMOperationType.cloneGroup, CSUMAuditEventOutcome.success, cloneFromSpace,
						newGroup.getName(), null, AuthenticatedUserThreadLocal.getUsername(),
						fI18n.getText("csum.auditing.operation.cloneGroup"), null, null);
			}

			return newGroup;
		} catch (DuplicateException e) {
			LOG.error("Group already exists: " + groupName + " in space: " + cloneToSpace.getName());
			throw e;
		} catch (EntityException e) {
			LOG.error("Cannot validate groups/cannot create new groups: " + groupName + ". Initial space: "
						+ cloneFromSpace + ". Destination space: " + cloneToSpace, e);
			throw e;
		}
    }

	/**
	 * Change the provided group name to a lowercase name if required
	 * @param group An existing group in which the name may be converted to lowercase
	 * @return null on failure, the group with the new name otherwise
	 */
	public Group convertToLowercase(@Nonnull Space space, @Nonnull String group){
		Group converted = null;
		try {
			String targetName = group.toLowerCase();
			converted = changeGroupName(space, group, targetName);
		} catch (EntityException e) {
			LOG.error("Exception during group conversion to lowercase",e);
		}
		return converted;
	}

	/**
	 * Change group name
	 * @param space Related space
	 * @param oldName Old group name
	 * @param newName New group name
	 * @return The group with the new name if successful, null otherwise
	 * @throws EntityException Thrown when issues with group management occur which may leave the group in an unstable or inconsistent state
	 */
	private Group changeGroupName(Space space, String oldName, String newName) throws EntityException {
		Group newGroup = null;

		Group original = fGroupManager.getGroup(oldName);
		if (original != null){
			Pager<String> memberPager = fGroupManager.getMemberNames(original);

			newGroup = fGroupManager.createGroup(newName);

			for (String userStr : memberPager){
				User user = fUserManager.getUser(userStr);
				if (user != null){
					fGroupManager.addMembership(newGroup,user);
				}
			}

			List<SpacePermission> permissions = fPermissionUtil.getPermissions(oldName);
			removeAllPermissions(original);
			for (SpacePermission permission : permissions) {
				fPermissionUtil.savePermission(SpacePermission.createGroupSpacePermission(permission.getType(), permission.getSpace(), newName));
			}
			fGroupManager.removeGroup(original);

			fCacheManager.invalidateSpaceGroups(space);
		}
		return newGroup;

	}
    
    /**
     * Removes all space permissions allocated to a group
     * 
     * @param g the group for which its space permissions should be removed
     */
    private void removeAllPermissions(Group g) {
        List<SpacePermission> allocatedPerms = fPermissionUtil.getPermissions(g.getName());
        for (SpacePermission aPermission : allocatedPerms) {
        	fPermissionUtil.removePermission(aPermission);
        }
    }
	
    public String computeSpaceGroupName(Space aSpace, String groupName) {
		String fullGroupName = null;
		ICSUMCachedConfig config = fCacheManager.getCachedConfig();
		String prefix = config.getGroupPrefixPattern();
		String suffix = config.getGroupSuffixPattern();
		if (aSpace != null) {
			fullGroupName = ((prefix != null ? prefix.trim().replace(SPACEKEY, aSpace.getLowerKey()) : "")
					+ groupName.trim() + (suffix != null ? suffix.trim().replace(SPACEKEY, aSpace.getLowerKey()): "")).toLowerCase();
		} else {
			LOG.debug("computeSpaceGroupName() Space was not set"); //NON-NLS
		}
		return fullGroupName;
    }

	/**
	 * Compares the group name provided to a Regular Expression configured in the system config.
	 * By default Group names can be anything, but the Regexp can be set to enforce uniform naming standards.
	 * @param groupName The group name to validate
	 * @return Only return false if the RegExp is set and the group name doesn't match accordingly
	 */
	public boolean doesMatchRegex(String groupName){
        boolean groupNameMatchesRegexp = true;

        if (groupName != null) {

            //Check if allowed according to regexp
            ICSUMCachedConfig config = fCacheManager.getCachedConfig();
            if (config != null) {
                String groupNameRegexp = config.getGroupNameRegexp();
                if (groupNameRegexp != null && !groupNameRegexp.isEmpty() && !groupNameRegexp.equalsIgnoreCase(DEFAULT_REGEXP)) {
                    try {
                        Pattern regexpPattern = Pattern.compile(groupNameRegexp);

                        Matcher regexpMatcher = regexpPattern.matcher(groupName);
                        boolean isMatch = regexpMatcher.matches();
                        if (!isMatch){
                            groupNameMatchesRegexp = false;
                        }
                    } catch (PatternSyntaxException e) {
                        LOG.error("Exception when attempting to use Group name RegExp from config. The RegExp may be invalid"); //NON-NLS
                        groupNameMatchesRegexp = false;
                    }

                }
            }
        }
        return groupNameMatchesRegexp;
	}

	public String removePrefixAndSuffix(Space cloneFromSpace, String oldGroupName) {
		ICSUMCachedConfig config = fCacheManager.getCachedConfig();
		String prefixPattern = config.getGroupPrefixPattern();
		String suffixPattern = config.getGroupSuffixPattern();
		String prefix = null;

		int prefixIndex = MINUS_ONE;
		int suffixIndex = MINUS_ONE;

		if (prefixPattern != null && !prefixPattern.isEmpty()) {
			prefix = this.replaceSpacekeyInPrefixOrSuffix(prefixPattern, cloneFromSpace.getLowerKey());
			prefixIndex = oldGroupName.toLowerCase().indexOf(prefix.toLowerCase());
		}

		if (suffixPattern != null && !suffixPattern.isEmpty()) {
			String suffix = this.replaceSpacekeyInPrefixOrSuffix(suffixPattern, cloneFromSpace.getLowerKey());
			suffixIndex = oldGroupName.toLowerCase().indexOf(suffix.toLowerCase());
		}

		String baseGroupName;

		if (prefixIndex > MINUS_ONE && suffixIndex > MINUS_ONE && prefix != null) {
			baseGroupName = oldGroupName.substring(prefixIndex + prefix.length(), suffixIndex);
		} else if (prefixIndex > MINUS_ONE && prefix != null) {
			baseGroupName = oldGroupName.substring(prefixIndex + prefix.length());
		} else if (suffixIndex > MINUS_ONE) {
			baseGroupName = oldGroupName.substring(0, suffixIndex);
		} else {
			baseGroupName = oldGroupName;
		}
		return baseGroupName;
	}

	private String replaceSpacekeyInPrefixOrSuffix(String pattern, String fromSpaceKey) {
		String result = pattern;

		if (pattern.toUpperCase().contains(SPACEKEY)) {
			result = pattern.replace(SPACEKEY, fromSpaceKey);
		}

		return result;
	}
    
    /**
     * 
     * @param space The Space the Group belongs to
     * @return An array of String group names from the selected space
     */
    public String[] refreshSpaceGroupsCache(Space space) throws AuthorizationException {

		// Is the user authorized for the operation?
		if (!fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(CSUMOperationType.getUsersOrGroups,
					CSUMAuditEventOutcome.unauthorized, space, null, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
					+ " for refreshing and retrieving Space Groups" + AUDIT_EVENT_CREATED_WITH_ID
					+ failedDeleteEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}

        fCacheManager.invalidateSpaceGroups(space);
        return fCacheManager.getCachedSpaceGroups(space);
    }
    
    /**
     * 
     * @param space The Space the Group belongs to
     * @return An array of String group names from the selected space
     */
	public String[] getSpaceGroupsFromCache(Space space) throws AuthorizationException {

		// Is the user authorized for the operation?
		spaceGroupAuthorizationCheck(space);
		return fCacheManager.getCachedSpaceGroups(space);
	}

	/**
	 * 
	 * @param space The Space the Group belongs to
	 * @param maxGroupRetrieval Number of Groups to be returned starting from the offset
	 * @param offset Index into the list of all Groups to start retrieval
	 * @return An array of String group names from the selected space
	 */
	public String[] getPagedSpaceGroupsFromCache(Space space, int maxGroupRetrieval, int offset, String searchVal) throws AuthorizationException {

		// Is the user authorized for the operation?
		spaceGroupAuthorizationCheck(space);
		return fCacheManager.getPagedSpaceGroups(space, maxGroupRetrieval, offset, searchVal);
	}

	private void spaceGroupAuthorizationCheck(Space space) throws AuthorizationException {
		// Is the user authorized for the operation?
		if (!fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(CSUMOperationType.getUsersOrGroups,
					CSUMAuditEventOutcome.unauthorized, space, null, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
					+ " for retrieving Space Groups" + AUDIT_EVENT_CREATED_WITH_ID
					+ failedDeleteEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}
	}

	/**
	 * 
	 * @param space The Space the Group belongs to
	 * @return A list of cached group names from the selected space containing the query
	 */
	public List<String> searchGroupCache(Space space, @Nullable String query) throws AuthorizationException {

		// Is the user authorized for the operation?
		if (!fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(CSUMOperationType.getUsersOrGroups,
					CSUMAuditEventOutcome.unauthorized, space, null, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
					+ " for searching Group cache" + AUDIT_EVENT_CREATED_WITH_ID
					+ failedDeleteEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}

		List<String> matches = new ArrayList<>();
		String[] cachedGroups = fCacheManager.getCachedSpaceGroups(space);
		for (String cachedGroup: cachedGroups){
			if (query == null || cachedGroup.toLowerCase().contains(query.toLowerCase())){
				matches.add(cachedGroup);
			}
		}

		return matches;
	}

    /**
     *
     * @return A list of the names of all groups containing the query
	 * @throws EntityException Exception raised during execution
     */
    public List<String> searchGroupsAvoidCache(String queryStr) throws EntityException, AuthorizationException {

		// Is the user authorized for the operation?
		if (!fPermissionUtil.isGlobalAdmin()) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(CSUMOperationType.getUsersOrGroups,
					CSUMAuditEventOutcome.unauthorized, null, null, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
					+ " for searching Group" + AUDIT_EVENT_CREATED_WITH_ID
					+ failedDeleteEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}

		List<String> ret = new ArrayList<>();
        Query<Group> query = new GroupNameTermQuery(queryStr,"contains"); //NON-NLS
        SearchResult<Group> result = fUserAccessor.findGroups(query);
        boolean done;
        do {
            List<Group> page = result.pager().getCurrentPage();
            for (Group group : page){
                ret.add(group.getName());
            }
            done = result.pager().onLastPage();
            if (!done) {
                result.pager().nextPage();
            }
        }
        while (!done);

        return ret;
    }
    
    public void addViewSpacePermission(Space aSpace, Group g) {
        SpacePermission perm = new SpacePermission("VIEWSPACE", aSpace, g.getName()); //NON-NLS
        perm.setCreator(AuthenticatedUserThreadLocal.get());
        perm.setCreationDate(new Date());
        perm.setLastModifier(AuthenticatedUserThreadLocal.get());
        perm.setLastModificationDate(new Date());
        aSpace.addPermission(perm);
        fPermissionUtil.savePermission(perm);
        LOG.debug("added viewspace perm to " + g.getName()); //NON-NLS
    }


	/**
	 * Adds users to groups.
	 * <p>
	 * If user are already part of the group, this is noted as a failure
	 * @param space The Space Group is being added to
	 * @param spaceGroups A comma separated list of target groups in the specific Space
	 * @param spaceUsers A comma separated list of user names to be added to the specific groups
	 * @param importViaGroups Array of groups related to users
	 * @return An Optional list of user names which the operation failed against along with their failure reasons
	 * @throws AuthorizationException User is not authorised to perform this operation
	 * @throws EntityException Exception during processing of group
	 */
	public AddUserOutcomeBean addUsersToGroups(Space space, String spaceGroups, String spaceUsers, String importViaGroups)
			throws AuthorizationException, EntityException, SpaceGroupPatternMismatchException {

		List<User> userWithMembership = new ArrayList<>();

		// Is the user authorized for the operation?
		if (!fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(CSUMOperationType.addUserToGroup,
					CSUMAuditEventOutcome.unauthorized, space, null, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
					+ FOR_ADDING + AUDIT_EVENT_CREATED_WITH_ID
					+ failedDeleteEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}

		for (String spaceGroupName : spaceGroups.split(COMMA)) {
			// Ensure we have the right kind of Group name
			if (!isSpaceGroup(space, spaceGroupName)) {
				CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.addUserToGroup,
						CSUMAuditEventOutcome.error, space, spaceGroupName, null,
						AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NO_PATTERN_MATCH), null, null);
				LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername()
						+ FOR_ADDING + " with original name: " + spaceGroupName
						+ AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
				throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + spaceGroupName);
			}
		}

		String[] groupArr = spaceGroups.split(COMMA);

		List<Group> groups = new ArrayList<>();
		Map<String,String> invalidGroups = new HashMap<>();
		for (String groupName: groupArr){
			Group group = fGroupManager.getGroup(groupName);
			// checks blocklist as well as global permission groups
			if (group != null && isNotABlocklistedGroup(group) && isNotGlobalPermissionGroup(group)) {
				groups.add(group);
			}else{
				invalidGroups.put(groupName,INVALID_REASON);
			}
		}

		//Collect auto join groups
		List<Group> autoGroups = new ArrayList<>();
		ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
		String autoJoinGroupsStr = cachedConfig != null ? cachedConfig.getAutoJoinGroups() : null;

		if (autoJoinGroupsStr != null && !autoJoinGroupsStr.isEmpty()){
			String[] autoJoinGroupArr = autoJoinGroupsStr.split(COMMA);
			for (String groupName: autoJoinGroupArr){
				Group autoGroup = fGroupManager.getGroup(groupName);
				if (autoGroup != null){
					autoGroups.add(autoGroup);
				}else{
					invalidGroups.put(groupName,INVALID_REASON);
				}
			}
		}

		OperationResult<ConfluenceUser> userValidationResult = validateCSVUsers(space,spaceUsers, importViaGroups.split(COMMA));

		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		try{
			for (Group aGroup : groups){
				for (ConfluenceUser aUser: userValidationResult.successes){
					if (!fGroupManager.hasMembership(aGroup,aUser)){
						if (!addSingleUserToGroup(aUser,aGroup, space, currentUser,false)) {
							userValidationResult.failures.put(aUser.getName(), INVALID_REASON);
						}
					}else{
						userWithMembership.add(aUser);
					}
				}
			}

			for (Group bGroup : autoGroups){
				for (ConfluenceUser aUser: userValidationResult.successes){
					if (!fGroupManager.hasMembership(bGroup,aUser)){
						if (!addSingleUserToGroup(aUser,bGroup,space,currentUser,true)) {
							userValidationResult.failures.put(aUser.getName(), INVALID_REASON);
						}
					}else{
						userWithMembership.add(aUser);
					}
				}
			}
		}catch(EntityException e) {
			fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.error, space,
					null, null, currentUser.getName(), e.getLocalizedMessage(), null, null);
			LOG.error("Exception during addition of space group members. Related Space: " + space.getName(), e);
			throw e;
		}

		if (!userWithMembership.isEmpty()){
			for (User user: userWithMembership){

				ConfluenceUser matchUserToRemove = null;

				for (ConfluenceUser successUser: userValidationResult.successes){
					if (successUser.getName().equals(user.getName())){
						matchUserToRemove = successUser;
					}
				}

				if (matchUserToRemove != null){
					userValidationResult.successes.remove(matchUserToRemove);
					userValidationResult.failures.put(matchUserToRemove.getName(), MEMBERSHIP_REASON);
				}
			}
		}

		return new AddUserOutcomeBean(userValidationResult.failures,invalidGroups);
	}

	/**
	 * The import field exists to load users from external groups.
	 * This is another way of specifying which users to operate on.
	 * @param importViaGroups Groups to load additional users from
	 * @return array of username strings
	 * @throws EntityException Exception raised during execution
	 */
	public String[] getGroupMemberNamesViaImport(@Nonnull String[] importViaGroups) throws EntityException {
		List<String> userNames = new ArrayList<>();

		if (!importViaGroups[0].equalsIgnoreCase("")){
			for (String groupName : importViaGroups){
				try {
					Group groupObj = fGroupManager.getGroup(groupName);

					if (groupObj != null) {
						List<String> memberNames = fUserAccessor.getMemberNamesAsList(groupObj);
						userNames.addAll(memberNames);
					}
				} catch (EntityException e) {
					LOG.error("Failed to get group from confluence: " + groupName);
					throw e;
				}

			}
		}
		return userNames.toArray(new String[0]);
	}

	/**
	 * Adds a single user to a group.
	 * @param user The user to add
	 * @param group The group to add the user to
	 * @param space The Space 
	 * @param currentUser The currentUser performing operation
	 * @param isAutoJoin Whether the group is an auto-join group
	 * @return Whether the operation has succeeded or not
	 * @throws EntityException Thrown in case of issues when managing groups
	 * @throws AuthorizationException User is not authorised to perform this operation
	 */
	public boolean addSingleUserToGroup(@Nonnull ConfluenceUser user, @Nonnull Group group, Space space, ConfluenceUser currentUser, boolean isAutoJoin) throws EntityException, AuthorizationException {

		// Is the user authorized for the operation?
		if (!fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(CSUMOperationType.addUserToGroup,
					CSUMAuditEventOutcome.unauthorized, space, null, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
					+ " for adding Group members" + AUDIT_EVENT_CREATED_WITH_ID
					+ failedDeleteEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}

		boolean successfulOperation = true;
		try{
			Objects.requireNonNull(user);
			Objects.requireNonNull(group);
			Objects.requireNonNull(space);

			fCacheManager.invalidateSpaceGroups(space);
			if (!isCSVAddOrRemoveValid(group, currentUser, space) && !isAutoJoin){
				if (!isSpaceGroup(space, group.getName())){
					LOG.info("User: " + user.getName() + " not added to group: " + group.getName() + ". Group is not a Space Group or listed as an auto-join group.");
				}else if (fGroupManager.hasMembership(group, user)){
					LOG.info("User: " + user.getName() + " already has group membership for Group: " + group);
				}else{
					LOG.error("User should have been added, but did not for some unknown reason");
					fAos.createAuditEntity(CSUMOperationType.addUserToGroup,
							CSUMAuditEventOutcome.error, space, group.getName(),
							user.getKey().getStringValue(), currentUser.getName(), null, null, null);
				}
				successfulOperation = false;
			}else{

				fGroupManager.addMembership(group, user);

				fAos.createAuditEntity(CSUMOperationType.addUserToGroup,
						CSUMAuditEventOutcome.success, space, group.getName(),
						user.getKey().getStringValue(), currentUser.getName(), null, null, null);
			}
		}catch (EntityException e) {
			LOG.error("EntityException when adding user: " + user.getName() + " to group: " + group.getName(), e);
			fAos.createAuditEntity(CSUMOperationType.addUserToGroup,
						CSUMAuditEventOutcome.error, space, group.getName(),
						user.getKey().getStringValue(), currentUser.getName(), null, null, null);
			throw e;
			// Other exceptions are only reported as a failed addition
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

	private void createFailedUserAdditionCreationMessage(ConfluenceUser currentUser, Space space, Group group, ConfluenceUser user) {
		LOG.error("Failed adding user: " + user.getName() + " to group: " + group.getName());
		if (currentUser != null) {
			fAos.createAuditEntity(CSUMOperationType.addUserToGroup,
					CSUMAuditEventOutcome.error, space, group.getName(),
					user.getKey().getStringValue(), currentUser.getName(), null, null, null);
		} else {
			fAos.createAuditEntity(CSUMOperationType.addUserToGroup,
					CSUMAuditEventOutcome.error, space, group.getName(),
					user.getKey().getStringValue(), null, null, null, null);
		}
	}

	/**
	 * Check to see if supplied User CSV (which will be added/removed) is valid
	 * 
	 * @param forSpace The Space that contains the group and users
	 * @param usersCSV A String of comma delimited user names which are to be acted upon
	 * @param importViaGroups Array of groups related to users
	 * @return the valid users and the invalid user names with their failure reasons
	 * @throws EntityException Exception raised during execution
	 */
	public OperationResult<ConfluenceUser> validateCSVUsers(Space forSpace, String usersCSV, @Nonnull String[] importViaGroups) throws EntityException {
		List<ConfluenceUser> validUsers = new ArrayList<>();
		Map<String,String> invalidUsers = new HashMap<>();

		String[] spaceUsersArr;
		if (usersCSV != null){
			spaceUsersArr = usersCSV.split(COMMA);
		}else{
			spaceUsersArr = new String[0];
		}

		importViaGroups = removeBlocklistedGroups(importViaGroups).toArray(new String[0]);
		importViaGroups = removeGlobalGroups(importViaGroups).toArray(new String[0]);

		String[] allUsers;

		if (importViaGroups.length > 0){
			String[] usersFromImport = getGroupMemberNamesViaImport(importViaGroups);
			int spaceUsersArrLen = spaceUsersArr.length;
			int usersFromImportLen = usersFromImport.length;
			allUsers = new String[spaceUsersArrLen + usersFromImportLen];
			System.arraycopy(spaceUsersArr, 0, allUsers, 0, spaceUsersArrLen);
			System.arraycopy(usersFromImport, 0, allUsers, spaceUsersArrLen, usersFromImportLen);
		}else{
			allUsers = spaceUsersArr;
		}

		try {
			ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
			for (String aSpaceUsersArr : allUsers) {
				String userStr = aSpaceUsersArr.trim();
				if (!userStr.isEmpty()) {
					ConfluenceUser aUser = fUserAccessor.getUserByName(userStr);
					if (aUser != null) {
						LOG.debug("Found valid User with name: " + userStr);
						validUsers.add(aUser);
					} else if (cachedConfig.isCreateUsersEnabled()) {
						LOG.debug("User with name: " + userStr + " not found, but createUsers enabled - attempting to create user via LDAP config");
						this.attemptNewLDAPUserCreation(forSpace, validUsers, invalidUsers, userStr);

					} else {
						LOG.debug("UserAccessor could not find user with name: " + userStr);
						invalidUsers.put(userStr, INVALID_REASON);
					}
				}
			}
		}catch (Exception e){
			LOG.error("Exception occurred during validation of users for operation",e);
		}

		return new OperationResult<>(validUsers,invalidUsers);
	}

	/**
	 * Check to see if supplied User CSV (which will be added/removed) is valid, without users imported via groups
	 *
	 * @param forSpace The Space that contains the group and users
	 * @param usersCSV A String of comma delimited user names which are to be acted upon
	 * @return the valid users and the invalid user names with their failure reasons
	 * @throws EntityException Exception raised during execution
	 */
	public OperationResult<ConfluenceUser> validateCSVUsers(Space forSpace, String usersCSV) throws EntityException {
		return validateCSVUsers(forSpace, usersCSV, new String[0]);
	}

	private void attemptNewLDAPUserCreation(Space forSpace, List<ConfluenceUser> validUsers, Map<String, String> invalidUsers, String userStr) {
		ClassLoader tcl = Thread.currentThread().getContextClassLoader();
		ConfluenceUser aUser = null;
		try {
			Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
			aUser = this.createUserViaExternalLdap(forSpace, userStr);
		} catch (Exception e) {
			LOG.error("Couldn't lookup LDAP user " + userStr + ": " + e.getLocalizedMessage(), e);
		} finally {
			Thread.currentThread().setContextClassLoader(tcl);
		}

		if (aUser != null) {
			validUsers.add(aUser);
		} else {
			invalidUsers.put(userStr, INVALID_REASON);
		}
	}

	private ConfluenceUser createUserViaExternalLdap(Space forSpace, String username) throws LDAPException {

		if (!fUserManager.isCreative()) {
			LOG.error("Users can't be created right now: " + username);
            return null;
		}
		ICSUMCachedConfig config = fCacheManager.getCachedConfig();
		String ldapCsvIds = config.getExtLdapDirectories();
		if (ldapCsvIds == null || ldapCsvIds.isEmpty()) {
			LOG.info("No external LDAP configs defined for user creation");
			return null;
		}

		CSUMLdapConfigEntity[] allLdapConfigs = fAos.getLdapConfigs();
		if (allLdapConfigs == null || allLdapConfigs.length <= 0) {
			return null;
		}

		Set<Long> selectedLdapDirectories = new HashSet<>();
		String csvAutoJoinGroups = config.getAutoJoinGroups();
		String[] autoJoinGroups = null;
		if (csvAutoJoinGroups != null) {
		    autoJoinGroups = csvAutoJoinGroups.split(COMMA);
		    for (int i = 0; i < autoJoinGroups.length; i++) {
		        autoJoinGroups[i] = autoJoinGroups[i].trim();
            }
        }

		String[] ldapCsvIdsArr = ldapCsvIds.split(COMMA);
		for (String ldapConfigId : ldapCsvIdsArr) {
			selectedLdapDirectories.add(Long.valueOf(ldapConfigId));
		}

		// check each set of LDAP configs - use the first non-null find as a match
		for (CSUMLdapConfigEntity anLdapConfig : allLdapConfigs) {
			if (selectedLdapDirectories.contains((long)anLdapConfig.getID())) {
				LOG.info("Checking ext ldap: id=" + anLdapConfig.getID() + ", name=" + anLdapConfig.getLdapConfigName());
	            LdapDetailsDTO dto = fAos.getLdapDto(anLdapConfig);
	            LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto);
	            List<LDAPUser> ldapResults = lookupUtil.searchFor("(" + dto.getLdapUserAttr() + "=" + escapeLdapFilterValue(username) + ")");
	            if (ldapResults != null && !ldapResults.isEmpty()) {
	            	LDAPUser ldapUser = ldapResults.get(0);
	        		if (ldapUser != null) {
	        			ConfluenceUser createdUser = createUser(forSpace, anLdapConfig, ldapUser);
						if (createdUser == null) {
							throw new LDAPException("Unable to create user from LDAP configuration: " + ldapUser.getUserId());
						}

						if (autoJoinGroups != null) {
                            for (String autoJoinGroup : autoJoinGroups) {
                                try {
                                    Group group = fGroupManager.getGroup(autoJoinGroup);
                                    if (group != null) {
                                        fGroupManager.addMembership(group, createdUser);
                                        fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.success, forSpace, group.getName(), createdUser.getKey().getStringValue(),
                                                AuthenticatedUserThreadLocal.getUsername(), "auto-joined group", null, null); //NON-NLS
                                    } else {
                                        fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.error, forSpace, autoJoinGroup, createdUser.getKey().getStringValue(),
                                                AuthenticatedUserThreadLocal.getUsername(), "group not found", null, null); //NON-NLS
                                    }
                                } catch (EntityException | IllegalArgumentException ee) {
                                    fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.error, forSpace, autoJoinGroup, createdUser.getKey().getStringValue(),
                                            AuthenticatedUserThreadLocal.getUsername(), ee.getLocalizedMessage(), null, null); //NON-NLS
                                }
                            }
                        }
						return createdUser;
					}
	            } else {
	                LOG.debug("Searched for user '"+ username + "' in ldap repo #" + anLdapConfig.getID()
						+ " but was not found through username attr: " + anLdapConfig.getUsernameAttr());
	            }
			}
		}

		return null;
	}

	// Escapes the characters with a special meaning in an LDAP search filter value
	private static String escapeLdapFilterValue(String value) {
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\':
					escaped.append("\\5c");
					break;
				case '*':
					escaped.append("\\2a");
					break;
				case '(':
					escaped.append("\\28");
					break;
				case ')':
					escaped.append("\\29");
					break;
				case '\0':
					escaped.append("\\00");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}

	@Nullable
	private ConfluenceUser createUser(Space forSpace, CSUMLdapConfigEntity anLdapConfig, LDAPUser ldapUser) {
		// create this user
		String randomPassword = RandomGenerator.randomString(RANDOM_PASSWORD_LENGTH, true);

		ConfluenceUserImpl impl = new ConfluenceUserImpl(ldapUser.getUserId(), ldapUser.getFullName(), ldapUser.getEmail());
		ConfluenceUser createdUser = fUserAccessor.createUser(impl, Credential.unencrypted(randomPassword));
		if (createdUser != null) {
			LOG.info("Successfully created user [" + createdUser.getName()
            + "/ " + createdUser.getFullName()
            + "/ " + createdUser.getEmail()
            + "]"); //NON-NLS

			String summary = "Created user from external ldap [id=" + anLdapConfig.getID() + ", name=" + anLdapConfig.getLdapConfigName() + "]";
			fAos.createAuditEntity(CSUMOperationType.createUser, CSUMAuditEventOutcome.success, forSpace, null, createdUser.getKey().getStringValue(),
				AuthenticatedUserThreadLocal.getUsername(), summary, null, null);
		}
		return createdUser;
	}

	/**
	 * Check to see if supplied Groups list is valid
	 *
	 * @param spaceGroupsArr Array of Group names
	 * @return the valid Groups and the invalid Group names with their failure reasons
	 * @throws EntityException Exception raised during execution
	 */
	OperationResult<Group> validateSpaceGroups(Space space, String... spaceGroupsArr) throws EntityException {

		String[] cachedGroups = fCacheManager.getCachedSpaceGroups(space);
		List<Group> valid = new ArrayList<>();
		Map<String,String> invalid = new HashMap<>();

		try {
			for (String aSpaceGroup : spaceGroupsArr) {
				boolean groupMatch = false;

				//check passed group names array against cached groups
				for (String cachedGroupName: cachedGroups){
					Group aCachedGroup = fGroupManager.getGroup(cachedGroupName);
					if (cachedGroupName.equalsIgnoreCase(aSpaceGroup.trim()) && isNotABlocklistedGroup(aCachedGroup) && isNotGlobalPermissionGroup(aCachedGroup)){
						groupMatch = true;
						break;
					}
				}

				//group name did not match cached groups or was blocklisted
				if (!groupMatch){
					invalid.put(aSpaceGroup,INVALID_REASON);
				}else{
					Group group = fGroupManager.getGroup(aSpaceGroup);
					if (group != null){
						valid.add(group);
					}else{
						invalid.put(aSpaceGroup,INVALID_REASON);
					}
				}
			}
		}catch (EntityException e){
			LOG.error("Exception occurred during validation of groups for operation",e);
			throw e;
		}

		return new OperationResult<>(valid,invalid);
	}

	/**
	 * Get a page of the members of a space group.
	 *
	 * @param checkSpaceAdminAndPattern whether to check that the current user is authorized for the space
	 *            and that the group matches the space group pattern (callers that have checked access
	 *            to the group themselves pass false)
	 */
	public List<User> getPagedSpaceGroupMembers(Space space, String groupName, int maxRows, int offset, String searchVal, boolean checkSpaceAdminAndPattern) throws AuthorizationException, EntityException, SpaceGroupPatternMismatchException {

		// Is the user authorized for the operation?
		if (checkSpaceAdminAndPattern && !fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(CSUMOperationType.getUsersOrGroups,
					CSUMAuditEventOutcome.unauthorized, space, null, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
					+ FOR_ADDING + AUDIT_EVENT_CREATED_WITH_ID
					+ failedDeleteEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}

		// Ensure we have the right kind of Group name
		if (checkSpaceAdminAndPattern && !isSpaceGroup(space, groupName)) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.getUsersOrGroups,
					CSUMAuditEventOutcome.error, space, groupName, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NO_PATTERN_MATCH), null, null);
			LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername()
					+ " for retrieving Space Group members from group with original name: " + groupName
					+ AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + groupName);
		}

		List<User> memberList = new ArrayList<>();

		Group group = fGroupManager.getGroup(groupName);
		if (group == null) {
			LOG.error("Unable to find user group with name: " + groupName);
			throw new EntityException(fI18n.getText("error.group.not.found") + ": " + groupName);
		}

		Pager<String> membersPager = fGroupManager.getMemberNames(group);
		if (!membersPager.isEmpty()) {
			boolean notLastPage = true;
			ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
			String disabledUserHandlingCacheCheck = cachedConfig != null ? cachedConfig.getDisabledUserHandling() : null;
			ICSUMDataDefs.DISABLED_USER_HANDLING disabledUserHandling = disabledUserHandlingCacheCheck != null ? ICSUMDataDefs.DISABLED_USER_HANDLING.valueOf(disabledUserHandlingCacheCheck) : ICSUMDataDefs.DISABLED_USER_HANDLING.show;
			List<String> matchingMembers = new ArrayList<>();
			do {
				List<String> currentMemberPage = membersPager.getCurrentPage();
				if (currentMemberPage != null && !currentMemberPage.isEmpty()) {
					if (searchVal != null && !searchVal.isEmpty()) {
						String lowerCaseSearchVal = searchVal.toLowerCase();
						List<String> filteredMemberPage = new ArrayList<>();

						for (String member : currentMemberPage) {
							User aUser = fUserManager.getUser(member);
							if ((disabledUserHandling == ICSUMDataDefs.DISABLED_USER_HANDLING.hide && !fUserAccessor.isDeactivated(aUser))
									|| disabledUserHandling == ICSUMDataDefs.DISABLED_USER_HANDLING.show) {
								String userName = null;
								String userEmail = null;
								String userFullName = null;

								if (aUser.getName() != null && !aUser.getName().isEmpty()) {
									userName = aUser.getName().toLowerCase();

									if (userName.contains(lowerCaseSearchVal)) {
										filteredMemberPage.add(member);
										continue;
									}
								}

								if (aUser.getEmail() != null && !aUser.getEmail().isEmpty()) {
									userEmail = aUser.getEmail().toLowerCase();
									
									if (userEmail.contains(lowerCaseSearchVal)) {
										filteredMemberPage.add(member);
										continue;
									}
								}

								if (aUser.getFullName() != null && !aUser.getFullName().isEmpty()) {
									userFullName = aUser.getFullName().toLowerCase();

									if (userFullName.contains(lowerCaseSearchVal)) {
										filteredMemberPage.add(member);
									}
								}
							}
						}
						matchingMembers.addAll(filteredMemberPage);
					} else {
						matchingMembers.addAll(currentMemberPage);
					}
				}

				if (membersPager.onLastPage()) {
					notLastPage = false;
				} else {
					membersPager.nextPage();
				}
			} while (notLastPage);
			addUsersToList(matchingMembers, memberList, disabledUserHandling, offset, maxRows);
		}

		return memberList;
	}

	public int getTotalGroupsCount(Space space) {
		String[] spaceGroups = fCacheManager.getCachedSpaceGroups(space);
		return spaceGroups.length;
	}

	public int getFilteredGroupsCount(Space space, String searchVal) {
		int ret = 0;
		String[] spaceGroups = fCacheManager.getCachedSpaceGroups(space);

		if (searchVal != null && !searchVal.isEmpty()) {
			for (String spaceGroup: spaceGroups) {
				if (spaceGroup.contains(searchVal)) {
					ret++;
				}
			}
		} else {
			ret = spaceGroups.length;
		}

		return ret;
	}

	public int getTotalMembersCount(String groupName) {
		int ret = 0;
		try {
			Group group = fGroupManager.getGroup(groupName);
			Pager<String> membersPager = fGroupManager.getMemberNames(group);
			if (!membersPager.isEmpty()) {
				boolean notLastPage = true;
				do {
					List<String> currentMemberPage = membersPager.getCurrentPage();
					if (currentMemberPage != null && !currentMemberPage.isEmpty()) {
						ret += currentMemberPage.size();
					}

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

	public int getFilteredMembersCount(String groupName, String searchVal) {
		int ret = 0;
		try {
			Group group = fGroupManager.getGroup(groupName);
			Pager<String> membersPager = fGroupManager.getMemberNames(group);
			if (!membersPager.isEmpty()) {
				boolean notLastPage = true;
				do {
					List<String> currentMemberPage = membersPager.getCurrentPage();
					if (currentMemberPage != null && !currentMemberPage.isEmpty()) {
						int totalOnPage;

						if (searchVal != null && !searchVal.isEmpty()) {
							totalOnPage = this.getFilterMemberPageCount(currentMemberPage, searchVal);
						} else {
							totalOnPage = currentMemberPage.size();
						}

						ret += totalOnPage;
					}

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

	public int getFilterMemberPageCount(List<String> memberPage, String searchVal) throws EntityException {
		int ret = 0;

		for (String member : memberPage) {
			User aUser = fUserManager.getUser(member);

			if (!searchVal.equals("")) {
				if (StringUtils.containsIgnoreCase(aUser.getName(), searchVal) || StringUtils.containsIgnoreCase(aUser.getEmail(), searchVal)
						|| StringUtils.containsIgnoreCase(aUser.getFullName(), searchVal)) {
					ret++;
				}
			} else {
				ret++;
			}
		}

		return ret;
	}

	/**
	 * Retrieves a list of all the members of a given group
	 * @param space The Space the Group belongs to
	 * @param groupName The group to get the members from
	 * @return A List of Confluence User's in the given group
	 * @throws AuthorizationException User is not authorised to perform this operation
	 * @throws EntityException Exception when retrieving group member names
	 * @throws SpaceGroupPatternMismatchException The Group name does not match the correct pattern for the Space
	 */
	public List<User> getSpaceGroupMembers(Space space, String groupName) throws AuthorizationException, EntityException, SpaceGroupPatternMismatchException {

		// Is the user authorized for the operation?
		if (!fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(CSUMOperationType.getUsersOrGroups,
					CSUMAuditEventOutcome.unauthorized, space, null, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
					+ FOR_ADDING + AUDIT_EVENT_CREATED_WITH_ID
					+ failedDeleteEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}

		// Ensure we have the right kind of Group name
		if (!isSpaceGroup(space, groupName)) {
			CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.getUsersOrGroups,
					CSUMAuditEventOutcome.error, space, groupName, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NO_PATTERN_MATCH), null, null);
			LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername()
					+ " for retrieving Space Group members from group with original name: " + groupName
					+ AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
			throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + groupName);
		}

        List<User> memberList = new ArrayList<>();

        Group group = fGroupManager.getGroup(groupName);
        if (group == null) {
            LOG.error("Unable to find user group with name: " + groupName);
            throw new EntityException(fI18n.getText("error.group.not.found") + ": " + groupName);
        }

        Pager<String> membersPager = fGroupManager.getMemberNames(group);
        if (!membersPager.isEmpty()) {
            boolean notLastPage = true;
            ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
			String disabledUserHandlingCacheCheck = cachedConfig != null ? cachedConfig.getDisabledUserHandling() : null;
			ICSUMDataDefs.DISABLED_USER_HANDLING disabledUserHandling = disabledUserHandlingCacheCheck != null ? ICSUMDataDefs.DISABLED_USER_HANDLING.valueOf(disabledUserHandlingCacheCheck) : ICSUMDataDefs.DISABLED_USER_HANDLING.show;
            do {
                List<String> currentMemberPage = membersPager.getCurrentPage();
                if (currentMemberPage != null && !currentMemberPage.isEmpty()) {
                    addUsersToList(currentMemberPage, memberList, disabledUserHandling);
                }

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
	 * Removes users from a Space Group.
	 *
	 * @param space The Space the Group belongs to
	 * @param spaceGroupCsv The group to remove the users from
	 * @param userNameCsv A comma separated list of user names to be removed from the group
	 * @param membershipGroupsCsv A comma separated list of existing membership group names to be removed from the group
	 * @param currentUser The user performing the operation
	 * @return An Optional list of user names which the operation failed against
	 * @throws SpaceGroupPatternMismatchException The Group name does not match the correct pattern for the Space
	 * @throws EntityException Exception when retrieving group member names
	 * @throws DuplicateException A duplicate user has been found
	 * @throws AuthorizationException User is not authorised to perform this operation
	 */
	public List<String> removeGroupMembers(Space space, @Nonnull String spaceGroupCsv, String userNameCsv, String membershipGroupsCsv, ConfluenceUser currentUser) throws AuthorizationException, SpaceGroupPatternMismatchException, EntityException, DuplicateException {
		List<String> failedToRemove = new ArrayList<>();

		// Is the user authorized for the operation?
		if (!fPermissionUtil.isAuthorized(space)) {
			CSUMAuditEntity failedDeleteEntity = fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup,
					CSUMAuditEventOutcome.unauthorized, space, null, null,
					AuthenticatedUserThreadLocal.getUsername(), fI18n.getText(NOT_AUTHORISED), null, null);
			LOG.error(UNAUTHORISED_USER_ATTEMPT + AuthenticatedUserThreadLocal.getUsername()
					+ " for removing Group members" + AUDIT_EVENT_CREATED_WITH_ID
					+ failedDeleteEntity.getID());
			throw new AuthorizationException(fI18n.getText(NOT_PERMITTED));
		}

		String[] spaceGroupNames = spaceGroupCsv.split(COMMA);

		Set<ConfluenceUser> usersToRemove = getUsersToRemove(userNameCsv,membershipGroupsCsv);

		OperationResult<Group> groupValidation = validateSpaceGroups(space, spaceGroupNames);
		for (String invalidGroupName : groupValidation.failures.keySet()) {
			Group invalidGroup = fGroupManager.getGroup(invalidGroupName);
			if (invalidGroup != null && !isNotABlocklistedGroup(invalidGroup)) {
				LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername()
						+ " for removing Space Group members from blocklisted group: " + invalidGroupName);
				throw new SpaceGroupPatternMismatchException(fI18n.getText(NO_PATTERN_MATCH) + ": " + invalidGroupName);
			}
		}

		for (String spaceGroupName : spaceGroupNames) {
			Group spaceGroup;

			try {
				spaceGroup = fGroupManager.getGroup(spaceGroupName);
				if (spaceGroup == null) {
					LOG.error("Unable to find user group with name: " + spaceGroupName);
					throw new EntityException(fI18n.getText("error.group.not.found") + ": " + spaceGroupName);
				}
			} catch (EntityException ee) {
				fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.error,
						space, spaceGroupName, null, AuthenticatedUserThreadLocal.getUsername(), ee.getLocalizedMessage(), null, null);
				LOG.error("removeGroupMembers() EntityException during getGroup [space=" + space.getKey() + SPACE_GROUP_NAME + spaceGroupName + USER_NAME_CSV //NON-NLS
						+ userNameCsv + ", " + membershipGroupsCsv + "] : " + ee.getLocalizedMessage(), ee); //NON-NLS
				throw ee;
			}

			// Ensure we have the right kind of Group name
			if (currentUser != null && !this.isCSVAddOrRemoveValid(spaceGroup, currentUser, space)) {
				CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup,
						CSUMAuditEventOutcome.error, space, spaceGroupName, null,
						AuthenticatedUserThreadLocal.getUsername(),
						fI18n.getText(NO_PATTERN_MATCH), null, null);
				LOG.error(USER_SPACE_GROUP_PATTERN_MISMATCH + AuthenticatedUserThreadLocal.getUsername()
						+ " for removing Space Group members from group with original name: " + spaceGroupName
						+ AUDIT_EVENT_CREATED_WITH_ID + auditEntity.getID());
				throw new SpaceGroupPatternMismatchException(
						fI18n.getText(NO_PATTERN_MATCH) + ": " + spaceGroupName);
			}

			if (membershipGroupsCsv.isEmpty() && userNameCsv.isEmpty()){
				fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.error,
						space, spaceGroupName, null, AuthenticatedUserThreadLocal.getUsername(), null, null, null);
			}else{
				for (ConfluenceUser user : usersToRemove) {

					if (fGroupManager.hasMembership(spaceGroup,user)){
						try {
							ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
							boolean isRemoveCurrentUserAllowed = cachedConfig != null? cachedConfig.isRemoveUserFromPermGrpPerm(): false;

							// The configuration decides whether users may be removed from global permission groups
							if (!isRemoveCurrentUserAllowed && (isCurrentUserToBeRemovedFromGlobalPermGroup(spaceGroup, user)
									|| !isNotGlobalPermissionGroup(spaceGroup))) {
								// Removal is not allowed, so the user is recorded as failed to remove
								failedToRemove.add(user.getName());

								fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup,
													   CSUMAuditEventOutcome.unauthorized, space,
													   spaceGroup.getName(),
													   user.getKey().getStringValue(),
													   AuthenticatedUserThreadLocal.getUsername(),
													   fI18n.getText("csum.auditing.operation.removeUserFromGroup"),
													   null, null);
							} else {
								// remove the user from space group
								fGroupManager.removeMembership(spaceGroup, user);
								fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup,
										CSUMAuditEventOutcome.success, space,
										spaceGroup.getName(), user.getKey().getStringValue(),
										AuthenticatedUserThreadLocal.getUsername(),
										fI18n.getText("csum.auditing.operation.removeUserFromGroup"), null, null);
							}

						}catch (EntityException ee){
							fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.error,
									space, spaceGroup.getName(), user.getKey().getStringValue(), AuthenticatedUserThreadLocal.getUsername(), ee.getLocalizedMessage(), null, null);
							LOG.error("removeGroupMembers() EntityException during removeMembership() [space=" + space.getKey() + SPACE_GROUP_NAME + spaceGroupName + USER_NAME_CSV //NON-NLS
									+ userNameCsv + ", " + membershipGroupsCsv + "] : " + ee.getLocalizedMessage(), ee); //NON-NLS
							throw ee;
						}catch (Exception exc){
							fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.error,
									space, spaceGroup.getName(), user.getKey().getStringValue(), AuthenticatedUserThreadLocal.getUsername(), exc.getLocalizedMessage(), null, null);
							LOG.error("removeGroupMembers() Exception during removeMembership() [space=" + space.getKey() + SPACE_GROUP_NAME + spaceGroupName + USER_NAME_CSV //NON-NLS
									+ userNameCsv + ", " + membershipGroupsCsv + "] : " + exc.getLocalizedMessage(), exc); //NON-NLS
							throw exc;
						}

					}else{
						//BUSINESS LOGIC - if a user is not in that group then this is a removal failure
						failedToRemove.add(user.getName());
					}

				}
			}
		}

		return failedToRemove;

	}

	/**
	 * This method ensures that
	 * a) if the group holds global admin permission
	 * AND
	 * b) the user to be removed is the current user
	 * then, current user cannot remove himself together with normal CSUM Space Group Admin permission validations
	 *
	 * @param spaceGroup The group the user is to be removed from
	 * @param user The user to be removed
	 * @return Whether the current user is to be removed from a global admin group
	 */
	private boolean isCurrentUserToBeRemovedFromGlobalPermGroup(Group spaceGroup, ConfluenceUser user) {
		boolean result = false;

		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		boolean hasGlobalAdminPermission = fSpacePermissionManager.groupHasPermission(GLOBAL_CONFLUENCE_ADMIN_PERMISSION, null, spaceGroup.getName())
		             						||
										   fSpacePermissionManager.groupHasPermission(GLOBAL_SYSTEM_ADMIN_PERMISSION, null, spaceGroup.getName());
		// if group has global admin permission and
		// user is having same key as of the Current User
		if (hasGlobalAdminPermission && user.getKey() != null && currentUser.getKey() != null && user.getKey().equals(currentUser.getKey())) {
			result = true;
		}

		return result;
	}

	private Set<ConfluenceUser> getUsersToRemove(String userNameCsv, String membershipGroupsCsv){
		Set<ConfluenceUser> usersToRemove = new HashSet<>();

		//gather membership users
		if (!membershipGroupsCsv.isEmpty()){
			String[] groupNames = membershipGroupsCsv.split(COMMA);

			groupNames = removeBlocklistedGroups(groupNames).toArray(new String[0]);
			groupNames = removeGlobalGroups(groupNames).toArray(new String[0]);

			for (String groupName : groupNames) {
				try {
					Group group = fGroupManager.getGroup(groupName);
					if (group != null) {
						Iterable<ConfluenceUser> members = fUserAccessor.getMembers(group);
						members.forEach(usersToRemove::add);
					}
				} catch (EntityException ee) {
					fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.error, null, groupName, null, null, ee.getLocalizedMessage(), null, null);
					LOG.error("Unable to locate group [" + groupName + "] " + ee.getLocalizedMessage(), ee);
				}
			}

		}

		if (!userNameCsv.isEmpty()){
			String[] userNames = userNameCsv.split(COMMA);

			for (String userName : userNames) {
				ConfluenceUser aUser = fUserAccessor.getUserByName(userName);
				if (aUser != null) {
					usersToRemove.add(aUser);
				} else {
					String msg = "CSUM was not able to locate the user by name [" + userName + "], does the user actually exit in Confluence? If multiple users have been set, exclude this user and retry to narrow the identify problem users.";
					LOG.error(msg);
				}
			}
		}

		return usersToRemove;
	}

    private void addUsersToList(List<String> currentMemberPage, List<User> memberList, ICSUMDataDefs.DISABLED_USER_HANDLING disabledUserHandling) throws EntityException {
    	addUsersToList(currentMemberPage, memberList, disabledUserHandling, MINUS_ONE, MINUS_ONE);
	}
    
    private void addUsersToList(List<String> currentMemberPage, List<User> memberList, ICSUMDataDefs.DISABLED_USER_HANDLING disabledUserHandling, int offset, int maxRows) throws EntityException {
		if (offset >= 0 && maxRows >= 0) {
			int count = 0;
			// Only grab the maximum number of users starting at the offset
	    	for (int i = 0; i < maxRows; i++) {
	    		if (((offset + i) < currentMemberPage.size()) && (count < maxRows)) {
					String member = currentMemberPage.get(offset + i);
					User aUser = fUserManager.getUser(member);
					if ((disabledUserHandling == ICSUMDataDefs.DISABLED_USER_HANDLING.hide && !fUserAccessor.isDeactivated(aUser))
							|| disabledUserHandling == ICSUMDataDefs.DISABLED_USER_HANDLING.show) {
						memberList.add(aUser);
						count++;
					}
	    		}
	    	}
    	} else {
    		for (String member : currentMemberPage) {
    			User aUser = fUserManager.getUser(member);
    			if ((disabledUserHandling == ICSUMDataDefs.DISABLED_USER_HANDLING.hide && !fUserAccessor.isDeactivated(aUser))
    					|| disabledUserHandling == ICSUMDataDefs.DISABLED_USER_HANDLING.show) {
    				memberList.add(aUser);
    			}
    		}
    	}
    }

    public static class OperationResult<S>{

    	public final List<S> successes;
		public final Map<String, String> failures;

    	public OperationResult(List<S> success, Map<String, String> fail){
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
     * Perform a group search on the input term. Uses  "contains" as filter operator.
     * @param searchTerm Term to search for.
     * @param max The maximum number of results.
     * @return The list of groups which meet search criteria, if any.
     * @throws EntityException Exception raised during execution
     */
    public List<String> performGroupSearch(@Nonnull String searchTerm, int max) throws EntityException {

        Query<Group> query = buildGroupQuery(searchTerm);
        SearchResult<Group> searchResult = fUserAccessor.findGroups(query);
        Pager<Group> visibleGroups = searchResult.pager();
        List<String> matches = new ArrayList<>();
        boolean exitLoop;
        do {
            List<Group> currentPage = visibleGroups.getCurrentPage();
            for (Group group : currentPage) {
                matches.add(group.getName());

                if (matches.size() >= max){
                    break;
                }
            }
            exitLoop = visibleGroups.onLastPage() || matches.size() >= max;
            if (!exitLoop) {
                visibleGroups.nextPage();
            }
        } while (!exitLoop);

        return matches;
    }

    private Query<Group> buildGroupQuery(@Nonnull String searchTerm) {
        return new GroupNameTermQuery(searchTerm,"contains"); //NON-NLS
    }

	/**
	 * Does a case-insensitive search against the spaces the user is a space admin in.
	 * Will check if part of the SpaceName or SpaceKey contains the search term provided.
	 * @param searchTerm String for the name or key of spaces to find.
	 * @param pageLimit The maximum number of results
	 * @return Returns a filtered list of Spaces based on if the search term provided is in a space name or a space key
	 */
	public List<SpaceSearchResult> searchForSpaces(String searchTerm, int pageLimit) {
		List<SpaceSearchResult> results = new ArrayList<>();

		List<Space> spaces = fPermissionUtil.getSpacesAsSpaceAdminForUser();

		String term = searchTerm.toLowerCase();

		for (Space space : spaces) {
			if (space != null) {
				String spaceName = space.getName().toLowerCase();
				String spaceKey = space.getKey().toLowerCase();
				if (spaceName.contains(term) || spaceKey.contains(term)) {
					if (results.size() < pageLimit) {
						results.add(new SpaceSearchResult(space));
					}
				}
			}
		}

		return results;
	}

	/**
	 * Utility to check that adding or removing a user from a given group isn't create an unintentional privilege escalation
	 * @param group Group in which the user will be added too
	 * @param currentUser The current user modifying the group
	 * @return True if adding/removing to group is valid
	 * @throws EntityException For issues related to group's datasource
	 */
    private boolean isCSVAddOrRemoveValid (Group group, ConfluenceUser currentUser, Space currentSpace) throws EntityException {
	    boolean isValid = false;
	    boolean inCurrentSpace = false;
	    boolean dlgGroupNotInCurrentSpace = false;
	    boolean adminUserAndNotDlgGroup = false;

        ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
        boolean groupAddRemovePermitted = cachedConfig.isGroupAddRemovePermitted();

        if (!groupAddRemovePermitted){
	        LOG.error("Group add remove is not enabled in CSUM system config"); //NON-NLS
	        return isValid;
        }

        boolean areDlgActionsPermitted = cachedConfig.isDlgGrpActPerm();

		CSUMDelegatedGroupEntity[] currentUsersDelegatedGroups = fAos.getDelegatedGroupsForUser(currentUser);
		if (isSpaceGroup(currentSpace, group.getName())){
		    inCurrentSpace = true;
	    }

		if (currentUsersDelegatedGroups != null && currentUsersDelegatedGroups.length != 0){
			for (CSUMDelegatedGroupEntity delegatedGroup: currentUsersDelegatedGroups){
				if (delegatedGroup.getGroupName().equals(group.getName())){
					dlgGroupNotInCurrentSpace = true;
					break;
				}
			}
		}

		if (fPermissionUtil.isGlobalAdmin()){

			if (!dlgGroupNotInCurrentSpace){
				adminUserAndNotDlgGroup = true;
			}
		}

		if (dlgGroupNotInCurrentSpace){
			if (!areDlgActionsPermitted){
				dlgGroupNotInCurrentSpace = false;
			}
		}


		if (inCurrentSpace || dlgGroupNotInCurrentSpace || adminUserAndNotDlgGroup){
		    isValid = true;
	    }

		return isValid;
	}

    /**
	 * Removes the blocklisted groups from the provided group names
	 *
	 * @return the provided group names without the blocklisted groups
	 */
	public Set<String> removeBlocklistedGroups(String[] currentFilteredGroups){
	    Set<String> originalGroups = new HashSet<>(Arrays.asList(currentFilteredGroups));
		if (!originalGroups.isEmpty()){
            ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
            String blocklistedGroupsString = cachedConfig.getBlocklistGroups();
			if (blocklistedGroupsString != null && !blocklistedGroupsString.isEmpty() && !blocklistedGroupsString.equalsIgnoreCase("none")){

                String[] blocklistedGroups = blocklistedGroupsString.split(Pattern.quote("|")); //NON-NLS
				for (String blocklistedGroupName : blocklistedGroups) {

				    originalGroups.removeIf(groupName -> groupName.equalsIgnoreCase(blocklistedGroupName));

					if (originalGroups.isEmpty()){
					    break;
                    }
                }

			}
		}

		return originalGroups;
	}

	/**
	 * Check to see if provided Group matches a blocklisted Group
	 *
	 * @return whether the provided Group does not match a blocklisted group
	 */
	public boolean isNotABlocklistedGroup(Group group){
		boolean result = true;

            ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
			String blocklistedGroupsString = cachedConfig.getBlocklistGroups();
			if (blocklistedGroupsString != null && !blocklistedGroupsString.isEmpty() && !blocklistedGroupsString.equalsIgnoreCase("none")){

                //Admin config blocklisted groups split by hard-coded pattern symbol
                String[] blocklistedGroups = blocklistedGroupsString.split(Pattern.quote("|")); //NON-NLS
                for (String blocklistedGroupName : blocklistedGroups){
                    if (group.getName().equalsIgnoreCase(blocklistedGroupName)){
                        result = false;
                        break;
                    }
                }
			}

		return result;
	}

    /**
	 * Removes the groups with global admin permission from the provided group names
	 *
	 * @return the provided group names without the global admin groups
	 */
	public Set<String> removeGlobalGroups(String[] currentFilteredGroups){
	    Set<String> originalGroups = new HashSet<>(Arrays.asList(currentFilteredGroups));
		if (!originalGroups.isEmpty()){
			Collection<Group> globalGroups = fSpacePermissionManager.getGroupsWithPermissions(null);
			for (Group globalGroup : globalGroups) {
			    if (globalGroup.getName() != null){

					boolean hasGlobalAdminPermission = fSpacePermissionManager.groupHasPermission(GLOBAL_CONFLUENCE_ADMIN_PERMISSION, null, globalGroup.getName())
                                                   ||
													fSpacePermissionManager.groupHasPermission(GLOBAL_SYSTEM_ADMIN_PERMISSION, null, globalGroup.getName());
                    if (hasGlobalAdminPermission){

                        originalGroups.removeIf(groupName -> groupName.equalsIgnoreCase(globalGroup.getName()));
					}

			    }

			    if (originalGroups.isEmpty()){
			        break;
                }

            }
		}

		return originalGroups;
	}

	/**
	 * Check to see if provided Group is a Global permission group
	 *
	 * @return whether the provided Group does not match Global permission groups
	 */
	public boolean isNotGlobalPermissionGroup(Group group){
		boolean isNotGlobalPermissionGroup = true;

		boolean hasGlobalAdminPermission = fSpacePermissionManager.groupHasPermission(GLOBAL_CONFLUENCE_ADMIN_PERMISSION, null, group.getName())
				||
				fSpacePermissionManager.groupHasPermission(GLOBAL_SYSTEM_ADMIN_PERMISSION, null, group.getName());
		if (hasGlobalAdminPermission) {
			isNotGlobalPermissionGroup = false;
		}

		return isNotGlobalPermissionGroup;
	}

	/**
	 * Checks whether the current user has the privileges to export the members of a Group via public API
	 * @param space The Space the Group belongs to
	 * @param group The Group to be exported
	 * @return Whether user is authorized to export members from the provided Confluence Group
	 */
	public boolean isUserAuthorisedToPerformGroupMembersExport(Space space, Group group) {
	    boolean isValid = false;

	    if (group != null) {
		    isValid = doesUserHaveDelegatedAccessToGroup(group);
		    if (!isValid) {
			    boolean isGlobalPermissionGroup = isGlobalPermissionGroup(group);
			    if (!isGlobalPermissionGroup) {
				    isValid = isSpaceGroupAndUserSpaceAdmin(space, group);
			    }
		    }
	    }

	    return isValid;
    }

	/**
	 * Checks whether the current user has the privileges to view or modify the named Group via public API
	 * @param space The Space the Group belongs to
	 * @param groupName The name of the Group
	 * @return Whether user is authorized to view or modify the provided Confluence Group (false if it does not exist)
	 */
	public boolean isUserAuthorisedToViewOrModifyGroup(Space space, String groupName) {
		return isUserAuthorisedToPerformGroupMembersExport(space, fUserAccessor.getGroup(groupName));
	}

	private boolean isGlobalPermissionGroup(Group group) {
	    boolean isGlobalPermissionGroup = false;

	    if (group != null) {
	        String groupName = group.getName();
	        if (StringUtils.isNotEmpty(groupName)) {
	            Collection<Group> globalGroups = fSpacePermissionManager.getGroupsWithPermissions(null);
	            if (globalGroups != null && !globalGroups.isEmpty()) {
	                Iterator<Group> globalGroupsIterator = globalGroups.iterator();
	                while (globalGroupsIterator.hasNext()) {
                        Group globalGroup = globalGroupsIterator.next();
						if (globalGroup != null) {
							String globalGroupName = globalGroup.getName();
							if (StringUtils.isNotEmpty(globalGroupName) && globalGroupName.equalsIgnoreCase(groupName)) {
								isGlobalPermissionGroup = true;
								break;
                            }
						}
                    }
                }
            }
        }

        return isGlobalPermissionGroup;
    }

	private boolean doesUserHaveDelegatedAccessToGroup(Group group) {
	    boolean doesUserHaveDelegatedAccessToGroup = false;

	    ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
	    if (cachedConfig != null && cachedConfig.isDlgGrpActPerm()) {
	        if (group != null) {
	            String groupName = group.getName();
	            if (StringUtils.isNotEmpty(groupName)) {
	                ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
	                if (currentUser != null) {
	                    String[] dlgGroupsForUser = fCacheManager.getDlgGroupsForUser(currentUser, null);
	                    for (String dlgGroup : dlgGroupsForUser) {
	                        if (StringUtils.isNotEmpty(dlgGroup)) {
	                            try {
                                    CSUMCachedDlgGroup csumCachedDlgGroup = DlgEntryXmlStrConv.stringToBean(dlgGroup);
                                    String cachedDlgGroupName = csumCachedDlgGroup.getGroupName();
                                    if (StringUtils.isNotEmpty(cachedDlgGroupName)
                                            && cachedDlgGroupName.equalsIgnoreCase(groupName)) {
                                        doesUserHaveDelegatedAccessToGroup = true;
                                        break;
                                    }
                                } catch(JAXBException jaxbException) {
	                                LOG.error("JAXB exception when attempting to convert cached Delegated Group to bean Object", jaxbException); //NON-NLS
                                }
                            }
                        }
					}
				}
            }
        }

		return doesUserHaveDelegatedAccessToGroup;
	}

	private boolean isSpaceGroupAndUserSpaceAdmin(Space space, Group group) {
		boolean isSpaceGroupAndUserSpaceAdmin = false;

		if (space != null && group != null) {
			String groupName = group.getName();
			if (StringUtils.isNotEmpty(groupName)) {
                boolean isSpaceGroup = isSpaceGroup(space, groupName);
                if (isSpaceGroup) {
                	isSpaceGroupAndUserSpaceAdmin = fPermissionUtil.isAuthorized(space);
				}
            }
        }

		return isSpaceGroupAndUserSpaceAdmin;
	}

	/**
	 * Exports group members for a provided Confluence group
	 * @param validGroup The Group whose members are exported
	 * @param response The response the members are written to
	 */
	public void exportGroupMembers(Group validGroup, HttpServletResponse response) {
	    // first update audit log
        String groupName = validGroup != null ? validGroup.getName() : "null";
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        UserKey userKey = currentUser != null ? currentUser.getKey() : null;
        String userKeyString = userKey != null ? userKey.toString() : null;
        CSUMAuditEntity auditEntity = fAos.createAuditEntity(CSUMOperationType.apiExportGroupMembers, CSUMAuditEventOutcome.running, null, groupName, userKeyString,
                AuthenticatedUserThreadLocal.getUsername(), "Running", null, null); //NON-NLS

		try (ServletOutputStream outputStream = response.getOutputStream()) {
            LOG.info("About to start exporting Group members via public API"); //NON-NLS

            // need to measure time it takes to perform operation
            long startTime = System.currentTimeMillis();

            outputStream.write(("{\r\n\"groupName\":\"" + groupName + "\",\r\n").getBytes());

            outputStream.write("\"users\": [\r\n".getBytes());

            ObjectMapper objectMapper = new ObjectMapper();
            boolean firstMember = true;

            boolean gatherMembers;
			PageResponse<Person> pagedResponse;
			int start = 0;
            pagedResponse = null;
            gatherMembers = true;
            do {
                // get next set of paged Group members
                pagedResponse = this.getPagedGroupMembers(groupName, start);
                if (pagedResponse != null) {
                    gatherMembers = pagedResponse.hasMore();
                    List<Person> members = pagedResponse.getResults();
                    if (members != null) {
                        for (Person member : members) {
                            if (member != null) {
                                Optional<UserKey> optionalMemberKey = member.optionalUserKey();
                                UserKey memberKey = optionalMemberKey.orElse(null);
                                if (memberKey != null) {
                                    // get the full Confluence User object for the given UserKey
                                    ConfluenceUser user = fUserAccessor.getUserByKey(memberKey);
                                    if (user != null) {
                                        // create a CSUM UserBean out of the Confluence User
                                        UserBean userBean = new UserBean(user);
                                        // use jackson to serialise the User bean to a JSON String
                                        byte[] userByteArray = objectMapper.writeValueAsBytes(userBean);
                                        if (userByteArray != null) {
                                            // separate from the previous "array entry"
                                            if (!firstMember) {
                                                outputStream.write(",\n".getBytes());
                                            }
                                            firstMember = false;
                                            // finally write out the user JSON string to the output stream
                                            outputStream.write(userByteArray);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    gatherMembers = false;
                }

				if (gatherMembers) {
                    // set start to next page start index
                    start += PAGE_LIMIT;
                }

            } while (gatherMembers);

            // need to measure time finished operation
            long endTime = System.currentTimeMillis();

            long totalTime = endTime - startTime;

            this.logTimings(totalTime);

            String msg = "Successfully finished exporting Group members via public API";
            LOG.info(msg);

            // Update audit - success
            if (auditEntity != null) {
                auditEntity.setEventOutcome(CSUMAuditEventOutcome.success.name());
                auditEntity.setSummary(msg);
                auditEntity.save();
            }

            outputStream.write("\n]\r\n}".getBytes());
            outputStream.close();
        } catch (IOException ioException) {
            // Update audit - error
            if (auditEntity != null) {
                auditEntity.setEventOutcome(CSUMAuditEventOutcome.error.name());
                auditEntity.setSummary("Failed to complete Public API export of Group members");
                auditEntity.save();
            }

            LOG.error("IOException when attempting to write group members to request response output stream", ioException); //NON-NLS
        }
    }

	private PageResponse<Person> getPagedGroupMembers(String groupName, int start) {
		PageResponse<Person> result = null;

		if (StringUtils.isNotEmpty(groupName) && start >= 0) {
			com.atlassian.confluence.api.model.people.Group group = new com.atlassian.confluence.api.model.people.Group(groupName);
			//get paged Person (member) of the Group
			result = fPersonService.find()
					.withMembershipOf(group)
					.fetchMany(new SimplePageRequest(start, PAGE_LIMIT));
		}

		return result;
	}

	private void logTimings(long totalTime) {
		if (totalTime < 1000) {
            LOG.info("Public API endpoint to export Group members took less than a second to export users"); //NON-NLS
        } else {
            // output is as seconds
            long secondsTook = totalTime / 1000;
            if (secondsTook < 60) {
                LOG.info("Public API endpoint to export Group members took less than a minute to export users"); //NON-NLS
            } else {
                long minutesTook = secondsTook / 60;
                if (minutesTook < 60) {
                    LOG.info("Public API endpoint to export Group members took: " + minutesTook + " minutes to export users"); //NON-NLS
                } else {
                    long hoursTook = minutesTook / 60;
                    long minutesAfterHoursTook = minutesTook % 60;
                    if (hoursTook < 3) {
                        LOG.info("Public API endpoint to export Group members took: " + hoursTook + " hours and " + minutesAfterHoursTook + " minutes to export users"); //NON-NLS
                    } else {
                        LOG.info("Public API endpoint to export Group members took over 3 hours to export users"); //NON-NLS
                    }
                }
            }
        }
    }
}
