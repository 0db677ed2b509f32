package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Entity;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.search.query.GroupNameTermQuery;
import com.jalvevik.confluence.csum.ao.CSUMDelegatedGroupEntity;
import com.jalvevik.confluence.csum.ao.CSUMDlgGrpAuthGrpEntity;
import com.jalvevik.confluence.csum.ao.CSUMDlgGrpAuthUsrEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService.CSUMAuditEventOutcome;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService.CSUMOperationType;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.RemoveAllUsersException;
import com.jalvevik.confluence.csum.api.beans.AddDlgConfirmBean;
import com.jalvevik.confluence.csum.api.beans.AuthGroupBean;
import com.jalvevik.confluence.csum.api.beans.AuthUserBean;
import com.jalvevik.confluence.csum.api.beans.DlgGroupBean;
import com.jalvevik.confluence.csum.api.beans.JSONAddUserResultBean;
import com.jalvevik.confluence.csum.rest.beans.AuthCreateResult;
import com.jalvevik.confluence.csum.rest.beans.DataTableGroupList;
import com.jalvevik.confluence.csum.rest.beans.DataTableUserList;
import com.jalvevik.confluence.csum.rest.beans.JSONAddGroupResult;
import com.jalvevik.confluence.csum.rest.beans.JSONAddGroupResultParent;
import com.jalvevik.confluence.csum.rest.beans.UserSearchResult;
import com.jalvevik.confluence.csum.service.cache.CSUMCachedDlgGroup;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.service.loader.CSUMAuthUserCacheLoader;

import jakarta.annotation.Nonnull;
import jakarta.xml.bind.JAXBException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Contains all business logic pertaining to managing Delegated Groups
 *
 */
@Component
public class DlgGroupManager {

	private static final Logger LOG = LoggerFactory.getLogger(DlgGroupManager.class);
	private static final String GROUP_ACTIONS_DISABLED = "csum.action.dlg.group.disabled";
	private static final String COMMA_STRING = ",";
	private static final String MEMBERSHIP_REASON = "membership";
	/**
	 * provides the maximum number of rows to fetch per call for the delegated group list view
	 */
	private static final int DLG_GROUPS_TABLE_LIMIT = 1000;

	private final ICSUMActiveObjectService fAos;
	private final ICSUMCacheManager fCacheManager;
	private final I18nResolver fI18n;
	private final UserAccessor fUserAccessor;
	private final GroupManager fGroupManager;
	private final CrowdService fCrowdService;
	private final CSUMPermissionUtil fPermissionUtil;
	private final SpaceGroupUtil fSpaceGroupUtil;
	private final GroupUtil fGroupUtil;
	private final UserUtil fUserUtil;
	private final TransactionTemplate fTxTemplate;

	@Autowired
	public DlgGroupManager(ICSUMActiveObjectService iCActiveObjectService, ICSUMCacheManager cacheManager,
						   @ComponentImport I18nResolver i18N, @ComponentImport UserAccessor userAccessor,
						   @ComponentImport GroupManager groupManager, CSUMPermissionUtil permissionUtil,
						   @ComponentImport TransactionTemplate transactionTemplate,
						   @ComponentImport CrowdService crowdService, SpaceGroupUtil spaceGroupUtil,
						   GroupUtil groupUtil, UserUtil userUtil) {
		fAos = iCActiveObjectService;
		fCacheManager = cacheManager;
		fI18n = i18N;
		fUserAccessor = userAccessor;
		fGroupManager = groupManager;
		fCrowdService = crowdService;
		fPermissionUtil = permissionUtil;
		fSpaceGroupUtil = spaceGroupUtil;
		fGroupUtil = groupUtil;
		fUserUtil = userUtil;
		fTxTemplate = transactionTemplate;
	}

	/**
	 * @return an array of DlgGroupBean objects for use in the administration page. Each bean contain the group name
	 * and the id of the db entry
	 * @see com.jalvevik.confluence.csum.api.beans.DlgGroupBean
	 */
	@Deprecated
	public DlgGroupBean[] getDlgGroups() {
		List<DlgGroupBean> dlgGroupBeans = new ArrayList<>();
		CSUMDelegatedGroupEntity[] dlgGroupEntities = fAos.getDelegatedGroups();
		for (CSUMDelegatedGroupEntity dlgGroupEntity : dlgGroupEntities) {
			DlgGroupBean dlgGroupBean = new DlgGroupBean();
			dlgGroupBean.setGroupName(dlgGroupEntity.getGroupName());
			dlgGroupBean.setDlgGroupEntityId(dlgGroupEntity.getID());
			dlgGroupBeans.add(dlgGroupBean);
		}
		return dlgGroupBeans.toArray(new DlgGroupBean[0]);
	}

	/**
	 * Returns the group beans that match against the provided array of group names
	 */
	public DlgGroupBean[] getDlgGroups(String[] groupArray) {
		List<DlgGroupBean> dlgGroupBeans = new ArrayList<>();
		CSUMDelegatedGroupEntity[] dlgGroupEntities = fAos.getDlgGroupEntitiesMatchingGroups(groupArray);
		for (CSUMDelegatedGroupEntity dlgGroupEntity : dlgGroupEntities) {
			DlgGroupBean dlgGroupBean = new DlgGroupBean();
			dlgGroupBean.setGroupName(dlgGroupEntity.getGroupName());
			dlgGroupBean.setDlgGroupEntityId(dlgGroupEntity.getID());
			dlgGroupBeans.add(dlgGroupBean);
		}
		return dlgGroupBeans.toArray(new DlgGroupBean[0]);
	}

	/**
	 * Returns the group beans that match against the provided search parameter
	 */
	public DlgGroupBean[] getDlgGroupsViaSearch(String searchVal) {
		List<DlgGroupBean> dlgGroupBeans = new ArrayList<>();
		CSUMDelegatedGroupEntity[] dlgGroupEntities = fAos.getDlgGroupEntitiesMatchingSearch(searchVal);
		for (CSUMDelegatedGroupEntity dlgGroupEntity : dlgGroupEntities) {
			DlgGroupBean dlgGroupBean = new DlgGroupBean();
			dlgGroupBean.setGroupName(dlgGroupEntity.getGroupName());
			dlgGroupBean.setDlgGroupEntityId(dlgGroupEntity.getID());
			dlgGroupBeans.add(dlgGroupBean);
		}
		return dlgGroupBeans.toArray(new DlgGroupBean[0]);
	}

	/**
	 * @param dlgGroupId the id of the group to be retrieved from the database
	 * @return a DlgGroupBean containing the group name,,the db entry id, AuthGroup & AuthUser objects
	 * @see com.jalvevik.confluence.csum.api.beans.DlgGroupBean for structure
	 * @see com.jalvevik.confluence.csum.api.beans.AuthGroupBean for structure
	 * @see com.jalvevik.confluence.csum.api.beans.AuthUserBean for structure
	 */
	public DlgGroupBean getDlgGroup(int dlgGroupId) throws EntityException {
		return getDlgBean(fAos.getDelegatedGroup(dlgGroupId));
	}

	/**
	 * Fetches delegated groups by pages
	 *
	 * @param start  the offset to fetch the groups from
	 * @param length the maximum number of rows to fetch
	 * @return a bean containing the group name and db id
	 * @see DlgGroupBean for structure
	 */
	public DlgGroupBean[] getPagedDlgGroups(int start, int length) {
		List<DlgGroupBean> dlgGroupBeans = new ArrayList<>();
		if (length > 0) {
			// Caps one page at 1000 rows, so a request for 5000 fetches 1000. A length of 0 or
			// less returns an empty array without a query.
			int limitedLength = Math.min(DLG_GROUPS_TABLE_LIMIT, length);
			Query query = Query.select().offset(start).limit(limitedLength);
			CSUMDelegatedGroupEntity[] dlgGroupEntities = fAos.getDelegatedGroups(query);
			if (dlgGroupEntities != null && dlgGroupEntities.length > 0) {
				for (CSUMDelegatedGroupEntity dlgGroupEntity : dlgGroupEntities) {
					DlgGroupBean dlgGroupBean = new DlgGroupBean();
					dlgGroupBean.setGroupName(dlgGroupEntity.getGroupName());
					dlgGroupBean.setDlgGroupEntityId(dlgGroupEntity.getID());
					dlgGroupBeans.add(dlgGroupBean);
				}
			}
		}
		return dlgGroupBeans.toArray(new DlgGroupBean[0]);
	}

	/**
	 * @param dlgGroupName the name of the group to be added to the database
	 * @return a bean containing the group name and id of entity in the database
	 * @throws GroupActionNotPermittedException
	 * @throws AuthorizationException
	 */
	@Nonnull
	public DlgGroupBean createDlgGroup(@Nonnull String dlgGroupName) throws GroupActionNotPermittedException, AuthorizationException {
		// Permission is checked before the config switch, so a non-admin always gets
		// AuthorizationException, even when group actions are disabled.
		if (!fPermissionUtil.isGlobalAdmin()) {
			throw new AuthorizationException();
		}
		ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
		// A missing cached config does not block creation; only an explicit false from
		// isDlgGrpActPerm does.
		if (cachedConfig != null && !cachedConfig.isDlgGrpActPerm()) {
			throw new GroupActionNotPermittedException(fI18n.getText(GROUP_ACTIONS_DISABLED));
		}
		CSUMDelegatedGroupEntity createdDlgGroup = fAos.createDelegatedGroup(dlgGroupName);
		LOG.debug("Group created: " + createdDlgGroup.getGroupName());
		DlgGroupBean dlgGroupBean = new DlgGroupBean();
		dlgGroupBean.setGroupName(createdDlgGroup.getGroupName());
		dlgGroupBean.setDlgGroupEntityId(createdDlgGroup.getID());
		return dlgGroupBean;
	}

	/**
	 * Deletes a delegated group entry along with all related parent/child entries from the database
	 *
	 * @param dlgGroupBean the delegated group object
	 * @param origin       reference to where the call originated from
	 * @return if the record has been deleted
	 */
	public boolean deleteDlgGroup(DlgGroupBean dlgGroupBean, String origin) {
		int id = dlgGroupBean.getDlgGroupEntityId();
		CSUMDelegatedGroupEntity groupEntity = fAos.getDelegatedGroup(id);
		ConfluenceUser authenticatedUser = AuthenticatedUserThreadLocal.get();
		return fAos.deleteDelegatedGroup(groupEntity, authenticatedUser, origin);
	}

	/**
	 * Validates the provided list of group names and returns arrays to the
	 * dialog containing those that were successfully added and those that were unsuccessful.
	 *
	 * @param groupNameArr array of group names to validate
	 * @return a bean that contains arrays of the group names
	 * @throws GroupActionNotPermittedException
	 * @throws AuthorizationException
	 * @see AddDlgConfirmBean
	 */
	public AddDlgConfirmBean validateDlgGroupCreate(String[] groupNameArr) throws GroupActionNotPermittedException, AuthorizationException {
		AddDlgConfirmBean confirmBean = new AddDlgConfirmBean();
		List<String> successfulGroups = new ArrayList<>();
		List<String> duplicateGroups = new ArrayList<>();
		// Existing matches are read once before the loop, so every name in the request is compared
		// against the state before this call.
		DlgGroupBean[] existingDlgGroupsMatchingGroupNames = getDlgGroups(groupNameArr);
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		for (String dlgGrpToBeCreated : groupNameArr) {
			createDlgGroupsFromArray(successfulGroups, duplicateGroups, existingDlgGroupsMatchingGroupNames, currentUser, dlgGrpToBeCreated);
		}
		confirmBean.setSuccessfulGroups(successfulGroups.toArray(new String[0]));
		confirmBean.setDuplicateGroups(duplicateGroups.toArray(new String[0]));
		return confirmBean;
	}

	/**
	 * Creates one group unless an existing delegated group has the same name ignoring case. With
	 * no existing matches at all, the group is created directly, with no success audit entry, and
	 * exceptions propagate. When matches exist, a creation is audited and any exception is
	 * recorded as a duplicate.
	 */
	private void createDlgGroupsFromArray(List<String> successfulGroups, List<String> duplicateGroups,
										  DlgGroupBean[] existingMatchingDlgGroups, ConfluenceUser currentUser,
										  String dlgGrpToBeCreated) throws GroupActionNotPermittedException,
			AuthorizationException {
		if (existingMatchingDlgGroups.length == 0) {
			DlgGroupBean created = createDlgGroup(dlgGrpToBeCreated);
			// An entity id of 0 is treated as not created.
			if (created.getDlgGroupEntityId() != 0) {
				successfulGroups.add(dlgGrpToBeCreated);
			}
		} else {
			int count = 0;
			for (DlgGroupBean existingDlgGroupBeans : existingMatchingDlgGroups) {
				if (!existingDlgGroupBeans.getGroupName().equalsIgnoreCase(dlgGrpToBeCreated)) {
					count++;
				} else {
					duplicateGroups.add(dlgGrpToBeCreated);
					String msg = dlgGrpToBeCreated + "group has already been added to delegated groups";
					fAos.createAuditEntity(CSUMOperationType.addDelegatedGroup, CSUMAuditEventOutcome.error, null, dlgGrpToBeCreated, null, currentUser.getName(), msg, null, null);
					LOG.error(msg);
					break;
				}
			}
			// count reaches the number of existing matches only when none of them equals the new
			// name ignoring case. A match breaks out early and keeps count lower.
			if (count == existingMatchingDlgGroups.length) {
				try {
					createDlgGroup(dlgGrpToBeCreated);
					successfulGroups.add(dlgGrpToBeCreated);
					String msg = "Delegated group added: " + dlgGrpToBeCreated;
					fAos.createAuditEntity(CSUMOperationType.addDelegatedGroup, CSUMAuditEventOutcome.success, null, dlgGrpToBeCreated, null, currentUser.getName(), msg, null, null);
					LOG.debug(msg);
				} catch (Exception e) {
					String msg = dlgGrpToBeCreated + "group has already been added to delegated groups";
					fAos.createAuditEntity(CSUMOperationType.addDelegatedGroup, CSUMAuditEventOutcome.error, null, dlgGrpToBeCreated, null, currentUser.getName(), msg, null, null);
					LOG.error(msg);
				}
			}
		}
	}

	/**
	 * @param dlgGroupId the db entry id of the delegated group
	 * @return setup an array of authorized groups for the delegated group
	 * @throws EntityException
	 */
	public List<AuthGroupBean> getDlgAuthGroups(int dlgGroupId) throws EntityException {
		List<AuthGroupBean> authGroupBeans = new ArrayList<>();
		CSUMDelegatedGroupEntity dlgGroupEntity = fAos.getDelegatedGroup(dlgGroupId);
		Group group = null;
		String dlgGroupName = dlgGroupEntity.getGroupName();
		// Authorized groups are listed only while the delegated group still exists as a Confluence
		// group; otherwise the list is empty, whatever the database holds.
		if (StringUtils.isNotEmpty(dlgGroupName)) {
			// An EntityException from the lookup is logged and treated as a missing group.
			group = fTxTemplate.execute(() -> {
				Group resultingGroup = null;
				try {
					resultingGroup = fGroupManager.getGroup(dlgGroupName);
				} catch (EntityException e) {
					LOG.error("EntityException when attempting to gather group with name: " + dlgGroupName);
				}
				return resultingGroup;
			});
		}
		if (group != null) {
			CSUMDlgGrpAuthGrpEntity[] authGroupEntities = fTxTemplate.execute(dlgGroupEntity::getAuthGroups);
			for (CSUMDlgGrpAuthGrpEntity authGroup : authGroupEntities) {
				AuthGroupBean authGroupBean = new AuthGroupBean();
				authGroupBean.setAuthGroupEntityId(authGroup.getID());
				authGroupBean.setGroupName(authGroup.getGroupName());
				authGroupBeans.add(authGroupBean);
			}
		}
		return authGroupBeans;
	}

	/**
	 * @param dlgGroupId the db entry id of the delegated group
	 * @return setup an array of authorized users for the delegated group
	 */
	public List<AuthUserBean> getDlgAuthUsers(int dlgGroupId) {
		List<AuthUserBean> authUserBeans = new ArrayList<>();
		CSUMDelegatedGroupEntity dlgGroupEntity = fAos.getDelegatedGroup(dlgGroupId);
		if (dlgGroupEntity != null) {
			CSUMDlgGrpAuthUsrEntity[] authUserEntities = fTxTemplate.execute(dlgGroupEntity::getAuthUsers);
			for (CSUMDlgGrpAuthUsrEntity authUserEntity : authUserEntities) {
				// Entries whose user key no longer resolves are deleted while listing, so this
				// read also changes the database.
				ConfluenceUser confUser = fUserAccessor.getExistingUserByKey(new UserKey(authUserEntity.getUserKey()));
				if (confUser == null) {
					fAos.deleteDlgGrpAuthUser(authUserEntity);
				} else {
					AuthUserBean authUserBean = new AuthUserBean();
					authUserBean.setEmail(confUser.getEmail());
					authUserBean.setFullName(confUser.getFullName());
					authUserBean.setKey(confUser.getKey().getStringValue());
					authUserBean.setUserName(confUser.getName());
					authUserBeans.add(authUserBean);
				}
			}
		}
		return authUserBeans;
	}

	/**
	 * Validates users and groups and if valid creates AuthUser & AuthGroup entries in the database
	 * @param dlgGroupId       the db id of the delegated group
	 * @param groups           comma separated groups to be added to the delegated group as authorized groups
	 * @param users            comma separated users to be added to the delegated group as authorized users
	 * @param importViaGroups  comma separated groups whose members are also added as authorized users
	 * @return a bean containing success/failures in retrieving the group and user containers, or null if the
	 * delegated group was not found
	 * @throws EntityException
	 * @see AuthCreateResult
	 */
	public AuthCreateResult authorizeUsersAndGroups(int dlgGroupId, String groups, String users, String importViaGroups) throws EntityException {
		DlgGroupBean dlgGroupBean = getDlgGroup(dlgGroupId);
		if (dlgGroupBean == null || dlgGroupBean.getDlgGroupEntityId() == 0) {
			return null;
		}
		List<String> groupList = new ArrayList<>();
		if (groups != null) {
			// split keeps empty tokens in the middle and drops trailing ones: "a,,b," gives a, ""
			// and b.
			groupList = Arrays.asList(groups.split(COMMA_STRING));
		}
		// A set, so a user named directly and also found through an imported group is processed
		// once.
		Set<String> userList = new HashSet<>();
		if (users != null) {
			userList.addAll(Arrays.asList(users.split(COMMA_STRING)));
		}
		if (importViaGroups != null) {
			String[] usersFromImport = fSpaceGroupUtil.getGroupMemberNamesViaImport(importViaGroups.split(COMMA_STRING));
			List<String> usersFromImportList = Arrays.asList(usersFromImport);
			userList.addAll(usersFromImportList);
		}
		String dlgGroupName = dlgGroupBean.getGroupName();
		// Already authorized names are skipped rather than counted as failures.
		List<AuthGroupBean> authGroups = dlgGroupBean.getAuthGroups();
		List<String> authGroupNames = new ArrayList<>();
		if (authGroups != null && !authGroups.isEmpty()) {
			for (AuthGroupBean authGroup : authGroups) {
				authGroupNames.add(authGroup.getGroupName());
			}
		}
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		List<String> authGroupFailures = new ArrayList<>();
		int authGroupSuccesses = 0;
		for (String groupName : groupList) {
			authGroupSuccesses = authoriseGroupFromGroupList(dlgGroupId, dlgGroupName, authGroupNames, currentUser, authGroupFailures, authGroupSuccesses, groupName);
		}
		List<AuthUserBean> authUserBeans = dlgGroupBean.getAuthUsers();
		List<String> authUserNames = new ArrayList<>();
		if (authUserBeans != null && !authUserBeans.isEmpty()) {
			for (AuthUserBean authUserBean : authUserBeans) {
				authUserNames.add(authUserBean.getUserName());
			}
		}
		List<String> authUserFailures = new ArrayList<>();
		int authUserSuccesses = 0;
		for (String userName : userList) {
			authUserSuccesses = authoriseUserFromUserList(dlgGroupBean, dlgGroupName, currentUser, authUserNames, authUserFailures, authUserSuccesses, userName);
		}
		return new AuthCreateResult(authGroupSuccesses, authUserSuccesses, authGroupFailures, authUserFailures);
	}

	private int authoriseUserFromUserList(DlgGroupBean dlgGroupBean, String dlgGroupName, ConfluenceUser currentUser,
										  List<String> authUserNames, List<String> authUserFailures,
										  int authUserSuccesses, String userName) {
		ConfluenceUser userByName = fUserAccessor.getUserByName(userName);
		if (userByName != null) {
			// Exact, case-sensitive match against names already authorized. A match is skipped
			// silently and counts as neither success nor failure.
			if (!authUserNames.contains(userName)) {
				String[] dlgGroups = fCacheManager.getDlgGroupsForUser(userByName, "");
				// Users already at CSUMAuthUserCacheLoader.DLG_GROUP_AUTH_LIMIT delegated groups
				// are refused. The count comes from the cache, so the invalidation after each
				// grant below keeps the next check current.
				if (dlgGroups != null && dlgGroups.length >= CSUMAuthUserCacheLoader.DLG_GROUP_AUTH_LIMIT) {
					String msg = "User [" + userName + "] has already been Authorized to manage the Limit of [100]" +
							" within Confluence, User will not be Authorized to manage the Group [" + dlgGroupName + "]";
					fAos.createAuditEntity(CSUMOperationType.authorizeUser, CSUMAuditEventOutcome.error, null, dlgGroupName, null, currentUser.getName(), msg, null, null);
					LOG.error(msg);
					authUserFailures.add(userName);
				} else {
					String userKeyStr = userByName.getKey().getStringValue();
					fAos.createDlgGrpAuthUser(dlgGroupBean, userKeyStr);
					authUserSuccesses++;
					String msg = "User authorized to manage " + dlgGroupName;
					fAos.createAuditEntity(CSUMOperationType.authorizeUser, CSUMAuditEventOutcome.success, null, dlgGroupName, userKeyStr, currentUser.getName(), msg, null, null);
					LOG.debug(msg);
					fCacheManager.invalidateDlgGroupsForUser(userByName);
				}
			}
		} else {
			String msg = "User " + userName + " has not been found within confluence";
			fAos.createAuditEntity(CSUMOperationType.authorizeUser, CSUMAuditEventOutcome.error, null, dlgGroupName, null, currentUser.getName(), msg, null, null);
			LOG.error(msg);
			authUserFailures.add(userName);
		}
		return authUserSuccesses;
	}


	/**
	 * <p>
	 * This is what takes a group from a list of group names, searches for the group object using the group name,
	 * then adds it to the group database entity
	 * </p>
	 *
	 * @return returns the number of authorized groups
	 */
	private int authoriseGroupFromGroupList(int dlgGroupId, String dlgGroupName, List<String> authGroupNames,
											ConfluenceUser currentUser, List<String> authGroupFailures,
											int authGroupSuccesses, String groupName) throws EntityException {
		// A group name that does not resolve is the only failure path; already authorized groups
		// are skipped.
		Group group = fGroupManager.getGroup(groupName);
		if (group != null) {
			if (!authGroupNames.contains(groupName)) {
				fAos.createDlgGrpAuthGrp(groupName, dlgGroupId);
				authGroupSuccesses++;
				String msg = "Group " + groupName + " was authorized to manage " + dlgGroupName;
				fAos.createAuditEntity(CSUMOperationType.authorizeGroup, CSUMAuditEventOutcome.success, null, dlgGroupName, null, currentUser.getName(), msg, null, groupName);
				LOG.debug(msg);
				// The authorization applies to the group's members, so each member's cached
				// delegated-group list is invalidated.
				Iterable<ConfluenceUser> groupMembers = fUserAccessor.getMembers(group);
				for (ConfluenceUser groupMember : groupMembers) {
					fCacheManager.invalidateDlgGroupsForUser(groupMember);
				}
			}
		} else {
			String msg = groupName + "The group(s) have already been authorized";
			fAos.createAuditEntity(CSUMOperationType.authorizeGroup, CSUMAuditEventOutcome.error, null, dlgGroupName, null, currentUser.getName(), msg, null, groupName);
			LOG.error(msg);
			authGroupFailures.add(groupName);
		}
		return authGroupSuccesses;
	}

	public JSONAddGroupResultParent addDlgGroupConfirmation(AddDlgConfirmBean confirmBean) {
		String[] succGroups = confirmBean.getSuccessfulGroups();
		String[] dupGroups = confirmBean.getDuplicateGroups();
		List<JSONAddGroupResult> succList = new ArrayList<>();
		List<JSONAddGroupResult> dupList = new ArrayList<>();
		if (succGroups.length > 0) {
			for (String succGroup : succGroups) {
				// The confirm bean carries only names, so the id is looked up again by name;
				// duplicates get id 0.
				JSONAddGroupResult successful = new JSONAddGroupResult(fAos.getDlgGroupId(succGroup), succGroup);
				succList.add(successful);
			}
		}
		if (dupGroups.length > 0) {
			for (String dupGroup : dupGroups) {
				JSONAddGroupResult duplicate = new JSONAddGroupResult(0, dupGroup);
				dupList.add(duplicate);
			}
		}
		return new JSONAddGroupResultParent(succList.toArray(new JSONAddGroupResult[0]), dupList.toArray(new JSONAddGroupResult[0]));
	}

	/**
	 * @param dlgGroupId  the db id of the delegated group
	 * @param userNames   a list of user names that need to de-authorized from the delegated group
	 * @param groupNames  a list of groups the need to be de-authorized from the delegated group
	 * @param viaMembership comma separated groups whose members are also de-authorized
	 * @return arrays holding the users that were not removed, the groups that were not removed and the counts of
	 * removed groups and users
	 * @throws EntityException
	 */
	public String[][] deauthUsersAndGroups(int dlgGroupId, String userNames, String groupNames, String viaMembership) throws EntityException {
		int removedGroupsCount = 0;
		int removedUsersCount = 0;
		List<String> userNameList = new ArrayList<>();
		List<String> usersFailedToRemove = new ArrayList<>();
		List<String> groupsFailedToRemove = new ArrayList<>();
		String dlgGroupName = fAos.getDelegatedGroup(dlgGroupId).getGroupName();
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		if ((userNames != null && !userNames.isEmpty()) || (viaMembership != null && !viaMembership.isEmpty())) {
			if (userNames != null && !userNames.isEmpty()) {
				userNameList.addAll(Arrays.asList(userNames.split(",")));
			}
			if (viaMembership != null && !viaMembership.isEmpty()) {
				userNameList.addAll(Arrays.asList(fSpaceGroupUtil.getGroupMemberNamesViaImport(viaMembership.split(","))));
			}
			for (String userName : userNameList) {
				// An unknown user name is a failure with no audit entry.
				ConfluenceUser user = fUserAccessor.getUserByName(userName);
				if (user == null){
					usersFailedToRemove.add(userName);
					continue;
				}
				UserKey userKey = user.getKey();
				try {
					// A DuplicateException means several entries exist for this user. Every entry
					// returned for the key is then deleted, each one counted as a removal, and no
					// audit entry is written.
					CSUMDlgGrpAuthUsrEntity userEntity = fAos.getDlgGrpAuthUserByKeyAndGroupId(userKey, dlgGroupId);
					if (userEntity != null) {
						fAos.deleteDlgGrpAuthUser(userEntity);
						String msg = "User de-authorized from delegated group: " + dlgGroupName;
						fAos.createAuditEntity(CSUMOperationType.deauthorizeUser, CSUMAuditEventOutcome.success, null, dlgGroupName, userKey.getStringValue(), currentUser.getName(), msg, null, null);
						LOG.debug(msg);
						removedUsersCount++;
						fCacheManager.invalidateDlgGroupsForUser(user);
					} else {
						usersFailedToRemove.add(userName);
						String msg = "User failed to be de-authorized from delegated group: " + dlgGroupName;
						fAos.createAuditEntity(CSUMOperationType.deauthorizeUser, CSUMAuditEventOutcome.error, null, dlgGroupName, userKey.getStringValue(), currentUser.getName(), msg, null, null);
						LOG.debug(msg);
					}
				} catch (DuplicateException e) {
					LOG.error("exists in the database more than once - attempting to remove duplicate(s)", e);
					CSUMDlgGrpAuthUsrEntity[] userEntities = fAos.getDupAuthUsersByKey(userKey.getStringValue());
					for (CSUMDlgGrpAuthUsrEntity usrEntity : userEntities) {
						fAos.deleteDlgGrpAuthUser(usrEntity);
						removedUsersCount++;
					}
				}
			}
		}
		if (groupNames != null && !groupNames.isEmpty()) {
			String[] groupNameArray = groupNames.split(",");
			if (groupNameArray.length > 0) {
				for (String groupName : groupNameArray) {
					// Starts empty, so a DuplicateException, which is only logged, falls through
					// to the failure branch.
					CSUMDlgGrpAuthGrpEntity[] authGroupEntity = new CSUMDlgGrpAuthGrpEntity[0];
					try {
						authGroupEntity = fAos.getDlgGrpAuthGrp(groupName, dlgGroupId);
					} catch (DuplicateException e) {
						LOG.info(e.getLocalizedMessage());
					}
					if (authGroupEntity.length < 1) {
						groupsFailedToRemove.add(groupName);
						String msg = "Group failed to be de-authorized: " + groupName + " from dlg group: " + dlgGroupName;
						fAos.createAuditEntity(CSUMOperationType.deauthorizeGroup, CSUMAuditEventOutcome.error, null, dlgGroupName, null, currentUser.getName(), msg, null, groupName);
						LOG.debug(msg);
					} else if (authGroupEntity[0] != null) {
						fAos.deleteDlgGrpAuthGrp(authGroupEntity[0]);
						removedGroupsCount++;
						String msg = "Group de-authorized: " + groupName + " from dlg group: " + dlgGroupName;
						fAos.createAuditEntity(CSUMOperationType.deauthorizeGroup, CSUMAuditEventOutcome.success, null, dlgGroupName, null, currentUser.getName(), msg, null, groupName);
						LOG.debug(msg);
						Group group = fGroupManager.getGroup(groupName);
						if (group != null) {
							Iterable<ConfluenceUser> groupMembers = fUserAccessor.getMembers(group);
							for (ConfluenceUser groupMember : groupMembers) {
								fCacheManager.invalidateDlgGroupsForUser(groupMember);
							}
						}
					}
				}
			}
		}
		String[] usersFailedArr = new String[usersFailedToRemove.size()];
		String[] groupsFailedArr = new String[groupsFailedToRemove.size()];
		usersFailedToRemove.toArray(usersFailedArr);
		groupsFailedToRemove.toArray(groupsFailedArr);
		// Layout: [0] users not removed, [1] groups not removed, [2] the removed group and user
		// counts as strings. With 2 groups and 3 users removed, data[2] is {"2", "3"}.
		String[][] data = new String[3][2];
		data[0] = usersFailedArr;
		data[1] = groupsFailedArr;
		data[2][0] = String.valueOf(removedGroupsCount);
		data[2][1] = String.valueOf(removedUsersCount);
		return data;
	}

	/**
	 * Searches for Groups that match the search term
	 *
	 * @param searchTerm the name of the group to be matched
	 * @param max        the maximum number of rows that will be returned from the query
	 * @param dlgGroupId an ID that indicates which delegated group this search is related to (if it is related to one at all)
	 * @return returns a list of the matching group names
	 * @throws EntityException
	 */
	public List<String> performGroupSearch(String searchTerm, int max, int dlgGroupId) throws EntityException {

		com.atlassian.user.search.query.Query<Group> query = buildGroupQuery(searchTerm);

		SearchResult<Group> searchResult = fUserAccessor.findGroups(query);
		Pager<Group> visibleGroups = searchResult.pager();
		List<String> matches = new ArrayList<>();
		boolean exitLoop;

		do {
			List<Group> currentPage = visibleGroups.getCurrentPage();

			for (Group group : currentPage) {
				if (dlgGroupId == 0) {
					matches.add(group.getName());
				} else {
					if (matches.size() > max) {
						break;
					}
					matches.add(group.getName());
				}
			}
			// The page loop ends on the last page or when exactly max names are held.
			exitLoop = visibleGroups.onLastPage() || matches.size() == max;
			if (!exitLoop) {
				visibleGroups.nextPage();
			}
		} while (!exitLoop);

		return matches;

	}

	/**
	 * @param searchTerm the user search string from the dialog page
	 * @param max        the maximum number of record to be recovered
	 * @param dlgGroupId the database unique id of the delegated group in question
	 * @return matches that match the first part of the search string, this is run against a Group Array
	 */
	public List<String> performAuthGroupSearch(String searchTerm, int max, int dlgGroupId) throws EntityException {

		com.atlassian.user.search.query.Query<Group> query = buildGroupQuery(searchTerm);

		SearchResult<Group> searchResult = fUserAccessor.findGroups(query);
		Pager<Group> visibleGroups = searchResult.pager();
		List<String> matches = new ArrayList<>();
		boolean exitLoop;

		do {
			exitLoop = authGroupSearch(max, dlgGroupId, visibleGroups, matches);
		} while (!exitLoop);

		return matches;
	}

	/**
	 * <p>
	 * Adds the groups of the current page that are authorized groups of the delegated group to the matches,
	 * then moves the pager on if the search continues
	 * </p>
	 *
	 * @param max             provides the maximum number of record to be displayed
	 * @param dlgGroupId      the delegated group id
	 * @param visibleGroups   the pager over the groups found by the search
	 * @param matches         the group names matched so far
	 * @return if the search is finished
	 */
	private boolean authGroupSearch(int max, int dlgGroupId, Pager<Group> visibleGroups, List<String> matches) {
		List<Group> currentPage = visibleGroups.getCurrentPage();
		// The delegated group is read again for every page, and names are compared ignoring case.
		CSUMDlgGrpAuthGrpEntity[] authGroupEntities = fAos.getDelegatedGroup(dlgGroupId).getAuthGroups();
		for (CSUMDlgGrpAuthGrpEntity groupEntity : authGroupEntities) {
			for (Group group : currentPage) {
				if (groupEntity.getGroupName().equalsIgnoreCase(group.getName())) {
					matches.add(group.getName());
				}
			}
			if (matches.size() > max) {
				break;
			}
		}
		boolean exitLoop = visibleGroups.onLastPage() || matches.size() == max;
		if (!exitLoop) {
			visibleGroups.nextPage();
		}
		return exitLoop;
	}

	/**
	 * @param searchTerm group name string to be searched
	 * @return query generated from the group name
	 */
	private com.atlassian.user.search.query.Query<Group> buildGroupQuery(String searchTerm) {
		com.atlassian.user.search.query.Query<Group> retQuery;
		if (searchTerm != null) {
			// Substring match, so the term "dev" also finds a group named "web-developers".
			retQuery = new GroupNameTermQuery(searchTerm, "contains");
		} else {
			// Every search method here rejects a null term with this exception before querying.
			throw new IllegalArgumentException("Search term should not be null");
		}
		return retQuery;
	}

	/**
	 * @param groups provides a list of all the groups contained with the authgroup entity
	 * @return returns an array of group names substituted from the list
	 */
	public String[] fillFormatData(List<AuthGroupBean> groups) {
		String[] data = new String[groups.size()];
		for (int i = 0; i < groups.size(); i++) {
			data[i] = groups.get(i).getGroupName();
		}
		return data;
	}

	/**
	 * @param query provides the query that will be checked against the Crowd users list
	 * @return returns an array of user search results for output in JSON format
	 */
	public UserSearchResult[] searchAuthUsers(String query) {
		boolean disabledUsersHidden = false;
		ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
		// Hidden disabled users are removed after the search, so fewer than 10 results can come
		// back.
		if (cachedConfig.getDisabledUserHandling().equalsIgnoreCase("hide")) {
			disabledUsersHidden = true;
		}
		List<UserSearchResult> jsonObjList = new ArrayList<>();
		EntityQuery<User> userQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
				.with(Combine.anyOf(
						Restriction.on(UserTermKeys.USERNAME).containing(query),
						Restriction.on(UserTermKeys.DISPLAY_NAME).containing(query),
						Restriction.on(UserTermKeys.EMAIL).containing(query)
				)).startingAt(0).returningAtMost(10);
		Iterable<User> results = fCrowdService.search(userQuery);
		for (User aUser : results) {
			UserSearchResult o = new UserSearchResult(aUser.getName(), aUser.getDisplayName(), aUser.getEmailAddress());
			jsonObjList.add(o);
		}
		fUserUtil.removeDisabledUsers(disabledUsersHidden, jsonObjList);
		return transferJsonObjListArray(jsonObjList);
	}

	/**
	 * Converts the UserSearchResult list into a map of user search results keyed to a string
	 *
	 * @param jsonObjList		list of user search results
	 * @return a map of the User Search Results
	 * @see UserSearchResult
	 */
	public Map<String, UserSearchResult[]> transferJsonObjListSortedMap(List<UserSearchResult> jsonObjList) {
		// Sorts the caller's list in place by lower-cased username.
		jsonObjList.sort(Comparator.comparing(o -> o.getUsername().toLowerCase()));
		UserSearchResult[] jsonObjArr = new UserSearchResult[jsonObjList.size()];
		jsonObjList.toArray(jsonObjArr);
		Map<String, UserSearchResult[]> result = new HashMap<>();
		result.put("users", jsonObjArr);
		return result;
	}

	/**
	 * Converts the UserSearchResult list into an array of user search results sorted by user name
	 *
	 * @param jsonObjList		list of user search results
	 * @return an array of the User Search Results
	 * @see UserSearchResult
	 */
	public UserSearchResult[] transferJsonObjListArray(List<UserSearchResult> jsonObjList) {
		jsonObjList.sort(Comparator.comparing(o -> o.getUsername().toLowerCase()));
		UserSearchResult[] jsonObjArr = new UserSearchResult[jsonObjList.size()];
		return jsonObjList.toArray(jsonObjArr);
	}

	/**
	 * Provides a list of all the users associated with a delegated group in a format suitable for use in a data table
	 *
	 * @param dlgGroupId the db id of the delegated group
	 * @return list of users in a datatable list format
	 * @throws EntityException
	 */
	public DataTableUserList listAuthUsers(int dlgGroupId) throws EntityException {
		DlgGroupBean dlGroup = getDlgGroup(dlgGroupId);
		if (dlGroup != null) {
			List<AuthUserBean> authUsers = dlGroup.getAuthUsers();
			List<com.atlassian.user.User> users = new ArrayList<>();
			for (AuthUserBean authUserBean : authUsers) {
				String keyString = authUserBean.getKey();
				UserKey userkey = new UserKey(keyString);
				ConfluenceUser user = fUserAccessor.getUserByKey(userkey);
				users.add(user);
			}
			com.atlassian.user.User[] userArr = new com.atlassian.user.User[authUsers.size()];
			users.toArray(userArr);
			return new DataTableUserList(userArr, fUserAccessor, fGroupManager, fCacheManager, fGroupUtil);
		} else {
			return new DataTableUserList(new com.atlassian.user.User[0], fUserAccessor, fGroupManager, fCacheManager, fGroupUtil);
		}
	}

	/**
	 * Searches the authorized users of a delegated group
	 *
	 * @param query      provides the query that will be checked against the authorized users, "*" matches all
	 * @param dlgGroupId allows for a query of AuthUsers and verification the the current user is authorized
	 * @return returns an array of UserSearchResult objects, which are later converted to a JSON array
	 * @throws AuthorizationException if user is not found
	 */
	public UserSearchResult[] searchAuthUsersFromGroup(String query, int dlgGroupId) throws AuthorizationException {
		boolean disabledUsersHidden = false;
		ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
		if (cachedConfig.getDisabledUserHandling().equalsIgnoreCase("hide")) {
			disabledUsersHidden = true;
		}
		List<UserSearchResult> jsonObjList = new ArrayList<>();
		CSUMDlgGrpAuthUsrEntity[] authUsers = fAos.getDelegatedGroup(dlgGroupId).getAuthUsers();
		for (CSUMDlgGrpAuthUsrEntity userEntity : authUsers) {
			String authUserKeyStr = userEntity.getUserKey();
			UserKey userkey = new UserKey(authUserKeyStr);
			ConfluenceUser authUser = fUserAccessor.getUserByKey(userkey);
			// A stored key that no longer resolves aborts the whole search, unlike
			// getDlgAuthUsers, which deletes such entries.
			if (authUser == null) {
				LOG.error("User not authorized");
				throw new AuthorizationException("User with key [" + userkey + "] not authorized");
			}
			String fullName = authUser.getFullName();
			String userName = authUser.getName();
			String email = authUser.getEmail();
			// "*" returns every authorized user. Any other query is a case-sensitive contains on
			// full name, username or email.
			if (!query.equalsIgnoreCase("*")) {
				if (fullName.contains(query) || userName.contains(query) || email.contains(query)) {
					UserSearchResult o = new UserSearchResult(userName, fullName, email);
					jsonObjList.add(o);
				}
			} else {
				UserSearchResult o = new UserSearchResult(userName, fullName, email);
				jsonObjList.add(o);
			}
		}
		fUserUtil.removeDisabledUsers(disabledUsersHidden, jsonObjList);
		return transferJsonObjListArray(jsonObjList);
	}

	/**
	 * Standard Confluence Group remover for the Space Manager RemoveUser utility
	 *
	 * @param dlgGroups provides the array of groups to have the users removed from
	 * @param userNames    list of user names to be removed from the group
	 * @param membershipGroups   list of groups whose members are also removed
	 * @param space the space the removal is performed in
	 * @return returns a list of users who weren't removed
	 * @throws RemoveAllUsersException
	 * @throws AuthorizationException
	 */
	public List<String> removeUsersSpaceDlgGroups(String dlgGroups, String userNames, String membershipGroups, Space space) throws RemoveAllUsersException, EntityException, AuthorizationException {
		List<String> groups = Arrays.asList(dlgGroups.split(","));
		CSUMOperationType operationType = CSUMOperationType.removeUserFromGroup;
		// The caller must pass isAuthorized for the space and be delegated for every listed group
		// before any user is resolved or removed.
		checkUserAuthorization(space, groups, operationType);
		Set<ConfluenceUser> userList = new HashSet<>();
		if (userNames != null && !userNames.isEmpty()) {
			String[] users = userNames.split(",");
			for (String userName : users) {
				ConfluenceUser user = fUserAccessor.getUserByName(userName);
				// Unknown names are dropped silently and never appear in the returned list.
				if (user != null) {
					userList.add(user);
				}
			}
		}
		if (membershipGroups != null && !membershipGroups.isEmpty()) {
			removeUsersWithGroupMembership(membershipGroups, space, groups, userList);
		}
		String usersToStr = userList.stream().map(Entity::getName).collect(Collectors.joining(","));
		// The last-user check runs before any membership is removed, so a refused request changes
		// nothing.
		if (!usersToStr.isEmpty() && isRemovingLastUser(dlgGroups, usersToStr, space)) {
			throw new RemoveAllUsersException(fI18n.getText("csum.error.remove.last.user"));
		}
		List<Group> groupList = new ArrayList<>();
		for (String groupName : groups) {
			groupList.add(fGroupManager.getGroup(groupName));
		}
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		List<String> failedToRemove = new ArrayList<>();
		for (Group groupObj : groupList) {
			removeMembershipFromGroupList(space, userList, currentUser, failedToRemove, groupObj);
		}
		return failedToRemove;
	}

	private void removeMembershipFromGroupList(Space space, Set<ConfluenceUser> userList,
											   ConfluenceUser currentUser, List<String> failedToRemove,
											   Group groupObj) throws EntityException {
		String groupName = groupObj.getName();
		for (ConfluenceUser userObj : userList) {
			// Users who are not members are reported as failed, once for each group they are
			// missing from.
			if (fGroupManager.hasMembership(groupObj, userObj)) {
				fGroupManager.removeMembership(groupObj, userObj);
				String msg = "User removed from group: " + groupName;
				fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.success, space, groupName, userObj.getKey().getStringValue(), currentUser.getName(), msg, null, null);
				LOG.debug(msg);
			} else {
				failedToRemove.add(userObj.getName());
			}
		}
	}

	private void removeUsersWithGroupMembership(String membershipGroups, Space space, List<String> groups,
												Set<ConfluenceUser> userList) throws EntityException,
			RemoveAllUsersException {
		String[] membershipGroupArr = membershipGroups.split(",");
		// Blocklisted groups are removed before their members are expanded; the helper returns a
		// set, so repeated names collapse.
		membershipGroupArr = removeBlocklistedGroups(membershipGroupArr).toArray(new String[0]);
		for (String groupName : membershipGroupArr) {
			// A system group that is both a target and a membership source would have all its
			// members removed, so the whole request is refused before any change.
			if (groups.contains(groupName) && isSystemGroup(groupName)) {
				String msg = "Trying to remove members of " + groupName + " by removing members with membership of " + groupName;
				fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.error, space, groupName, null, AuthenticatedUserThreadLocal.getUsername(), msg, null, null);
				LOG.error(msg);
				throw new RemoveAllUsersException(fI18n.getText("csum.error.remove.last.user"));
			} else {
				Group group = fGroupManager.getGroup(groupName);
				if(group != null) {
					for (ConfluenceUser userObject : fUserAccessor.getMembers(group)) {
						userList.add(userObject);
					}
				}
			}
		}
	}

	/**
	 * Search Method of performing group searches in the Space Group Utility
	 *
	 * @param prefix provides the query to search for
	 * @param max    provides the maximum result set returned
	 * @param user   the user whose delegated groups are matched
	 * @return a list of group names that match the specified criteria
	 * @throws EntityException
	 * @throws JAXBException
	 */
	public List<String> performSpaceDlgGroupSearch(String prefix, int max, ConfluenceUser user) throws EntityException, JAXBException {
		com.atlassian.user.search.query.Query<Group> query = buildGroupQuery(prefix);
		SearchResult<Group> searchResult = fUserAccessor.findGroups(query);
		Pager<Group> visibleGroups = searchResult.pager();
		List<String> matches = new ArrayList<>();
		boolean exitLoop;
		do {
			List<Group> currentPage = visibleGroups.getCurrentPage();
			for (Group group : currentPage) {
				if(dlgGroupSearchPage(max, user, matches, group)){
					break;
				}
			}
			exitLoop = visibleGroups.onLastPage() || matches.size() == max;
			if (!exitLoop) {
				visibleGroups.nextPage();
			}
		} while (!exitLoop);
		return matches;
	}

	/**
	 * <p>
	 * Obtains the delegated groups for the user, converting the String list into beans via the
	 * String to Bean converter, and adds the group to the matches if it is one of them.
	 * </p>
	 *
	 * @param max         provides the maximum number of records to return
	 * @param user        is the current user the search is being performed for
	 * @param matches     the group names matched so far
	 * @param group       the group to be checked against the user's delegated groups
	 * @return true if the search has to exit early (max matches) or false as per the general search
	 * @throws JAXBException
	 */
	private boolean dlgGroupSearchPage(int max, ConfluenceUser user, List<String> matches, Group group) throws JAXBException {
		// Cached entries are serialized strings and are decoded again for every group on every
		// page.
		String[] groupEntryBeans = fCacheManager.getDlgGroupsForUser(user, null);
		CSUMCachedDlgGroup[] visibleGroupList = new CSUMCachedDlgGroup[groupEntryBeans.length];
		for (int i = 0; i < groupEntryBeans.length; i++) {
			visibleGroupList[i] = DlgEntryXmlStrConv.stringToBean(groupEntryBeans[i]);
		}
		for (CSUMCachedDlgGroup cachedDlgGroup : visibleGroupList) {
			if (cachedDlgGroup.getGroupName().equalsIgnoreCase(group.getName())) {
				matches.add(group.getName());
			}
		}
		// True only once matches exceed max, that is at max + 1.
		return matches.size() > max;
	}

	/**
	 * Formats the group in a way that it can be displayed by the data table
	 *
	 * @param groups contains the groups to be set up for datatable format
	 * @return bean containing the data in a datatable suitable format
	 * @see DataTableGroupList
	 */
	public DataTableGroupList formatSpaceDelegatedGroupData(CSUMCachedDlgGroup[] groups, int draw,
															int filteredRecords, int totalRecords) throws EntityException {
		int i = 0;
		String[][] data = new String[groups.length][];
		for (CSUMCachedDlgGroup group : groups) {
			String groupName = group.getGroupName();
			// i advances only for named groups, so rows are packed at the front of the array.
			if (groupName != null) {
				// The third column is "true" or "false", depending on whether the group still
				// exists in Confluence.
				boolean isValid = fGroupManager.getGroup(groupName) != null;
				data[i++] = new String[]{String.valueOf(group.getDlgGroupEntityId()), groupName, String.valueOf(isValid)};
			}
		}
		return new DataTableGroupList(data, false, draw, filteredRecords, totalRecords);
	}

	/**
	 * @param dlgGroup the name of the group to search for in the database
	 * @return a DlgGroupBean containing the group name,,the db entry id, AuthGroup & AuthUser objects
	 * @throws DuplicateException
	 * @see com.jalvevik.confluence.csum.api.beans.DlgGroupBean for structure
	 * @see com.jalvevik.confluence.csum.api.beans.AuthGroupBean for structure
	 * @see com.jalvevik.confluence.csum.api.beans.AuthUserBean for structure
	 */
	public DlgGroupBean getDlgGroupBean(String dlgGroup) throws DuplicateException, EntityException {
		return getDlgBean(fAos.getDelegatedGroup(dlgGroup));
	}

	/**
	 * Returns null for a null entity. Building the bean also runs getDlgAuthUsers, which deletes
	 * entries for users that no longer exist.
	 */
	private DlgGroupBean getDlgBean(CSUMDelegatedGroupEntity delegatedGroup) throws EntityException {
		DlgGroupBean dlgGroupBean = null;
		if (delegatedGroup != null) {
			dlgGroupBean = new DlgGroupBean();
			String groupName = delegatedGroup.getGroupName();
			dlgGroupBean.setGroupName(groupName);
			int id = delegatedGroup.getID();
			dlgGroupBean.setDlgGroupEntityId(id);
			List<AuthGroupBean> dlgAuthGroups = getDlgAuthGroups(id);
			dlgGroupBean.setAuthGroups(dlgAuthGroups);
			List<AuthUserBean> dlgAuthUsers = getDlgAuthUsers(id);
			dlgGroupBean.setAuthUsers(dlgAuthUsers);
		}
		return dlgGroupBean;
	}

	/**
	 * @param groupName the name of the group to be checked
	 * @return if the group is a delegated group
	 */
	public boolean isDlgGroup(String groupName) throws DuplicateException, EntityException {
		boolean result = false;
		DlgGroupBean dlgGroup = getDlgGroupBean(groupName);
		if (dlgGroup != null) {
			// An entity id of 0 is treated as not delegated.
			result = dlgGroup.getDlgGroupEntityId() != 0;
		}
		return result;
	}

	/**
	 * Deletes all authorized user and authorized group entries from the database
	 */
	public void delAllDbAuthUsersAndGroups() {
		// Both lists are read before anything is deleted.
		CSUMDlgGrpAuthUsrEntity[] allUsers = fAos.getAllAuthUsers();
		CSUMDlgGrpAuthGrpEntity[] allGroups = fAos.getAllAuthGroups();
		for (CSUMDlgGrpAuthUsrEntity user : allUsers) {
			fAos.deleteDlgGrpAuthUser(user);
		}
		for (CSUMDlgGrpAuthGrpEntity group : allGroups) {
			fAos.deleteDlgGrpAuthGrp(group);
		}
	}

	/**
	 * forces a rebuild of the Authorized Users cache
	 */
	public void rebuildAuthUserCache() {
		fCacheManager.invalidateDlgGroupsForAllUsers();
	}

	/**
	 * @param user passed to the cache manager to retrieve the list of Groups the user is authorized to manage
	 * @return a list of delegated groups the passed in user is authorized to manage
	 */
	@Nonnull
	public List<String> getDlgGroupsForUser(ConfluenceUser user) {
		// Entries are serialized strings; callers in this class decode them with
		// DlgEntryXmlStrConv.stringToBean.
		return Arrays.asList(fCacheManager.getDlgGroupsForUser(user, null));
	}

	/**
	 * calls the listAuthUsers method to obtain all the users for the supplied DlgGroup
	 *
	 * @param dlgGroup Group Bean as passed in, containing the group and associated entity data
	 * @return the return method from the listAuthUsers method {@link #listAuthUsers(int dlgGroupId)}
	 * @see com.jalvevik.confluence.csum.api.beans.DlgGroupBean
	 * @see #listAuthUsers(int dlgGroupId)
	 * @see com.jalvevik.confluence.csum.rest.beans.DataTableUserList
	 */
	public DataTableUserList getAuthUsersInDatatableFormat(DlgGroupBean dlgGroup) throws EntityException {
		return listAuthUsers(dlgGroup.getDlgGroupEntityId());
	}

	/**
	 * @param groupName provides the group that needs to be removed from the list of authorized groups
	 *                  sends a flush call to the cache manager to invalidate and rebuild all Group caches
	 */
	public void unauthorizeGroup(String groupName) {
		// Any user may belong to the removed group, so every user's cache is flushed.
		fAos.deleteAuthorizedGroup(groupName);
		fCacheManager.invalidateDlgGroupsForAllUsers();
	}

	/**
	 * Names are compared exactly, case-sensitive. If decoding fails the list stays partly filled,
	 * which reports groups as not delegated and so denies the request.
	 */
	private boolean isNotDelegatedForAllGroups(@Nonnull List<String> groupNames) {
		boolean nonDelegatedGroupsFound;
		List<String> delegatedGroups = new ArrayList<>();
		try {
			for (String s : getDlgGroupsForUser(AuthenticatedUserThreadLocal.get())) {
				CSUMCachedDlgGroup csumCachedDlgGroup = DlgEntryXmlStrConv.stringToBean(s);
				String groupName = csumCachedDlgGroup.getGroupName();
				delegatedGroups.add(groupName);
			}
		} catch (JAXBException e) {
			LOG.error("Exception during delegated group cache value conversion", e);
		}
		nonDelegatedGroupsFound = !delegatedGroups.containsAll(groupNames);
		return nonDelegatedGroupsFound;
	}

	private void checkUserAuthorization(Space space, List<String> groups, CSUMOperationType operationType) throws AuthorizationException {
		if (!fPermissionUtil.isAuthorized(space) || isNotDelegatedForAllGroups(groups)) {
			String msg = "UNAUTHORIZED access attempt by user: " + AuthenticatedUserThreadLocal.getUsername();
			fAos.createAuditEntity(operationType, CSUMAuditEventOutcome.unauthorized, space, null, null, AuthenticatedUserThreadLocal.getUsername(), msg, null, null);
			LOG.error(msg);
			throw new AuthorizationException(fI18n.getText("notpermitted"));
		}
	}

	public JSONAddUserResultBean[] addUsersToGroups(Space space, String groupNames, String userNames,
													String importViaGroups)
			throws AuthorizationException, EntityException {
		String[] groupNameArr = groupNames.split(",");
		CSUMOperationType operationType = CSUMOperationType.addUserToGroup;
		checkUserAuthorization(space, Arrays.asList(groupNameArr), operationType);
		List<JSONAddUserResultBean> groupResults = new ArrayList<>();
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		try {
			addProvidedUsersToProvidedGroups(space, userNames, importViaGroups, groupNameArr, groupResults, currentUser);
		} catch (EntityException e) {
			fSpaceGroupUtil.fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.error, space, null, null, currentUser.getName(), e.getLocalizedMessage(), null, null);
			LOG.error("Exception during addition of space group members", e);
			throw e;
		}
		return groupResults.toArray(new JSONAddUserResultBean[0]);
	}

	private void addProvidedUsersToProvidedGroups(Space space, String userNames, String importViaGroups,
												  String[] groupNameArr, List<JSONAddUserResultBean> groupResults,
												  ConfluenceUser currentUser) throws EntityException {
		List<String> unSuccessfulUsers = new ArrayList<>();
		List<String> unSuccessfulUserNames = new ArrayList<>();
		List<String> unSuccessfulUserReasons = new ArrayList<>();
		List<Group> groups = new ArrayList<>();
		for (String groupName : groupNameArr) {
			groups.add(fGroupManager.getGroup(groupName));
		}
		// importViaGroups is split without a null check, so callers must pass a non-null string.
		SpaceGroupUtil.OperationResult<ConfluenceUser> userValidationResult = fSpaceGroupUtil.validateCSVUsers(space, userNames, importViaGroups.split(","));
		// Counts valid and invalid users alike, and the same total goes into every group's result.
		int totalUsers = userValidationResult.successes.size() + userValidationResult.failures.size();
		ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
		String autoJoinGroupsStr = cachedConfig != null ? cachedConfig.getAutoJoinGroups() : null;
		if (autoJoinGroupsStr != null && !autoJoinGroupsStr.isEmpty()) {
			// Auto-join groups are appended after the requested ones, and a group already in the
			// list is not added twice. They are not part of the authorization check made by the
			// caller.
			getAutoJoinGroups(groups, autoJoinGroupsStr);
		}
		for (Group aGroup : groups) {
			// A requested group name that does not resolve is skipped and gets no result bean.
			if (aGroup != null) {
				int successfulUsersCounter = 0;
				// These lists are reused for each group, so they are cleared here and copied into
				// arrays before the next group.
				unSuccessfulUsers.clear();
				unSuccessfulUserNames.clear();
				unSuccessfulUserReasons.clear();
				for (ConfluenceUser aUser : userValidationResult.successes) {
					Objects.requireNonNull(aUser);
					Objects.requireNonNull(aGroup);
					String userKey = aUser.getKey().getStringValue();
					String userName = aUser.getName();
					if (!fGroupManager.hasMembership(aGroup, aUser)) {
						fGroupManager.addMembership(aGroup, aUser);
						fAos.createAuditEntity(CSUMOperationType.addUserToGroup, CSUMAuditEventOutcome.success, space, aGroup.getName(), userKey, currentUser.getName(), null, null, null);
						successfulUsersCounter++;
					} else {
						// Existing members are reported with the reason "membership" and are not
						// counted as added.
						unSuccessfulUsers.add(userKey);
						unSuccessfulUserNames.add(userName);
						unSuccessfulUserReasons.add(MEMBERSHIP_REASON);
					}
				}
				JSONAddUserResultBean groupData = new JSONAddUserResultBean(aGroup.getName(), successfulUsersCounter,
						unSuccessfulUsers.toArray(new String[0]), unSuccessfulUserNames.toArray(new String[0]),
						unSuccessfulUserReasons.toArray(new String[0]), totalUsers);
				groupResults.add(groupData);
			}
		}
	}

	private void getAutoJoinGroups(List<Group> groups, String autoJoinGroupsStr) throws EntityException {
		String[] autoJoinGroupArr = autoJoinGroupsStr.split(",");
		for (String groupName : autoJoinGroupArr) {
			Group autoGroup = fGroupManager.getGroup(groupName);
			if (autoGroup != null && !groups.contains(autoGroup)) {
				groups.add(autoGroup);
			}
		}
	}

	public boolean isRemovingLastUser(String dlgGroups, String userNames, Space space) throws EntityException {
		boolean removingAllUsers = false;
		List<ConfluenceUser> activeUsers = new ArrayList<>();
		List<ConfluenceUser> disabledUsers = new ArrayList<>();
		Set<Group> allGroupsSet = new HashSet<>();
		String[] dlgGroupArr = dlgGroups.split(",");
		if (userNames != null) {
			removingAllUsers = isRemoveUsers(userNames, space, removingAllUsers, activeUsers, disabledUsers, allGroupsSet, dlgGroupArr);
		}
		return removingAllUsers;
	}

	private boolean isRemoveUsers(String userNames, Space space, boolean removingAllUsers, List<ConfluenceUser> activeUsers, List<ConfluenceUser> disabledUsers, Set<Group> allGroupsSet, String[] dlgGroupArr) throws EntityException {
		List<String> userNamesList = Arrays.asList(userNames.split(","));
		for (String groupName : dlgGroupArr) {
			allGroupsSet.add(fGroupManager.getGroup(groupName));
		}
		for (Group currentGroup : allGroupsSet) {
			disabledUsers.clear();
			activeUsers.clear();
			// Only groups holding USECONFLUENCE or ADMINISTRATECONFLUENCE are checked; emptying
			// any other group is allowed.
			if (fPermissionUtil.hasPermission(currentGroup, "USECONFLUENCE") || fPermissionUtil.hasPermission(currentGroup, "ADMINISTRATECONFLUENCE")) {
				for (String userName : userNamesList) {
					ConfluenceUser user = fUserAccessor.getUserByName(userName);
					if (fUserAccessor.isDeactivated(user)) {
						disabledUsers.add(user);
					} else {
						activeUsers.add(user);
					}
				}
				removingAllUsers = isRemovingAllUsers(userNamesList, activeUsers, disabledUsers, currentGroup);
			}
			// The first group that would be emptied is audited and ends the loop with true.
			if(removingAllUsers){
				String msg = "Trying to remove all members from a system group: " + currentGroup;
				fAos.createAuditEntity(CSUMOperationType.removeUserFromGroup, CSUMAuditEventOutcome.error, space, currentGroup.getName(), null, AuthenticatedUserThreadLocal.getUsername(), msg, null, null);
				LOG.error(msg);
				break;
			}
		}
		return removingAllUsers;
	}

	public boolean isRemovingAllUsers(List<String> userNamesList, List<ConfluenceUser> users,
									  List<ConfluenceUser> disabledUsers, Group group) {
		List<String> members = fUserAccessor.getMemberNamesAsList(group);
		return isRemovingAllActiveUsers(userNamesList, members);
	}

	/**
	 * <p>
	 * Checks to see all the users who are active are being removed without checking whether the group is being emptied
	 * of all users included disabled ones.
	 * </p>
	 *
	 * @param userNamesList provides the list of users to be checked
	 * @param allUserNames  the names of all members of the group
	 */
	private boolean isRemovingAllActiveUsers(List<String> userNamesList, List<String> allUserNames) {
		List<String> activeUsers = new ArrayList<>();
		boolean isRemovingAll;
		for (String userName : allUserNames) {
			if (!fUserAccessor.isDeactivated(userName)) {
				activeUsers.add(userName);
			}
		}
		// True when every active member is in the removal list; deactivated members are ignored.
		// With members a and b active and c deactivated, removing a and b gives true. A group with
		// no active members always gives true.
		isRemovingAll = userNamesList.containsAll(activeUsers);
		return isRemovingAll;
	}

	public boolean dlgGroupActionsPermitted() {
		boolean dlgGroupActionsPermitted = false;
		// A missing cached config returns false here.
		ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
		if (cachedConfig != null) {
			dlgGroupActionsPermitted = cachedConfig.isDlgGrpActPerm();
		}
		return dlgGroupActionsPermitted;
	}

	private boolean isSystemGroup(String groupName) throws EntityException {
		boolean matched = false;
		Group aGroup = fGroupManager.getGroup(groupName);
		if (fPermissionUtil.hasPermission(aGroup, "USECONFLUENCE") || fPermissionUtil.hasPermission(aGroup, "ADMINISTRATECONFLUENCE")) {
			matched = true;
		}
		return matched;
	}

	private Set<String> removeBlocklistedGroups(String[] currentFilteredGroups) {
		Set<String> originalGroups = new HashSet<>(Arrays.asList(currentFilteredGroups));
		if (!originalGroups.isEmpty()) {
			ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
			String blocklistedGroupsString = cachedConfig.getBlocklistGroups();
			// "none", in any case, means no blocklist.
			if (blocklistedGroupsString != null && !blocklistedGroupsString.isEmpty() && !blocklistedGroupsString.equalsIgnoreCase("none")) {
				// The blocklist is pipe-separated. Quoting stops split from reading | as regex
				// alternation, which would split between every character.
				final String pipeRegex = Pattern.quote(("|"));
				String[] blocklistedGroups = blocklistedGroupsString.split(pipeRegex);
				for (String blocklistedGroupName : blocklistedGroups) {
					// Exact, case-sensitive match; the loop stops once nothing is left to filter.
					originalGroups.remove(blocklistedGroupName);
					if(originalGroups.isEmpty()){
						break;
					}
				}
			}
		}
		return originalGroups;
	}
}
