/*
 * Manages delegated groups: Confluence groups stored as persistent entities, each with the users
 * and groups authorised to manage it. It also adds users to groups and removes users from groups
 * within a space for callers who are allowed to. Reads and writes go through the persistence
 * service. Per-user delegated-group lists and configuration flags come from the cache manager, and
 * group and user lookups go to the host group manager, user accessor and Crowd service. The class
 * keeps no mutable state of its own, and each public call reads the acting user from
 * AuthenticatedUserThreadLocal. Most changes write an audit entry through the persistence service
 * along with a log line.
 */
package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Entity;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.search.query.GroupNameTermQuery;
import com.atlassian.user.search.query.Query;
import com.jalvevik.confluence.csum.ao.CSUMDelegatedGroupEntity;
import com.jalvevik.confluence.csum.ao.CSUMDlgGrpAuthGrpEntity;
import com.jalvevik.confluence.csum.ao.CSUMDlgGrpAuthUsrEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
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
import com.jalvevik.confluence.csum.service.cache.CSUMDlgGroupCacheEntry;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICachedConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DlgGroupManager {

	private static final Logger LOG = LogManager.getLogger(DlgGroupManager.class);
	/**
	 * i18n key for the message thrown by createDlgGroup when the cached configuration switches
	 * delegated-group actions off.
	 */
	private static final String GROUP_ACTIONS_DISABLED = "csum.action.dlg.group.disabled";
	private static final String COMMA_STRING = ",";
	/**
	 * Reason reported for each user that addUsersToGroups skips because the user is already a
	 * member of the target group.
	 */
	private static final String MEMBERSHIP_REASON = "membership";

	/**
	 * Persistence service for delegated groups, their authorised users and groups, and audit
	 * entries; every database write in this class goes through it.
	 */
	private final ICSUMActiveObjectService fICActiveObjectService;
	private final ICSUMCacheManager fCacheManager;
	private final I18nResolver fI18n;
	private final UserAccessor fUserAccessor;
	private final GroupManager fGroupManager;
	private final CrowdService fCrowdService;
	private final CSUMPermissionUtil fPermissionUtil;
	private final SpaceGroupUtil fSpaceGroupUtil;
	private final GroupUtil fGroupUtil;
	private final UserUtil fUserUtil;

	@Autowired
	public DlgGroupManager(ICSUMActiveObjectService iCActiveObjectService,
							  ICSUMCacheManager cacheManager,
							  @ComponentImport I18nResolver i18N,
							  @ComponentImport UserAccessor userAccessor,
							  @ComponentImport GroupManager groupManager,
							  CSUMPermissionUtil permissionUtil,
							  @ComponentImport CrowdService crowdService,
							  SpaceGroupUtil spaceGroupUtil,
							  GroupUtil groupUtil,
							  UserUtil userUtil) {

		fICActiveObjectService = iCActiveObjectService;
		fCacheManager = cacheManager;
		fI18n = i18N;
		fUserAccessor = userAccessor;
		fGroupManager = groupManager;
		fCrowdService = crowdService;
		fPermissionUtil = permissionUtil;
		fSpaceGroupUtil = spaceGroupUtil;
		fGroupUtil = groupUtil;
		fUserUtil = userUtil;
	}

	/**
	 * Returns only the name and entity id of each stored delegated group and leaves the authorised
	 * groups and users unset, so it is cheaper than getDlgGroup. The result is an empty array when
	 * none are stored.
	 */
	public DlgGroupBean[] getDlgGroups() {
		List<DlgGroupBean> dlgGroupBeans = new ArrayList<>();

		CSUMDelegatedGroupEntity[] dlgGroupEntities = fICActiveObjectService.getDelegatedGroups();


		for (CSUMDelegatedGroupEntity dlgGroupEntity : dlgGroupEntities) {
			DlgGroupBean dlgGroupBean = new DlgGroupBean();
			dlgGroupBean.setGroupName(dlgGroupEntity.getGroupName());
			dlgGroupBean.setDlgGroupEntityId(dlgGroupEntity.getID());
			dlgGroupBeans.add(dlgGroupBean);
		}

		return dlgGroupBeans.toArray(new DlgGroupBean[0]);
	}

	/**
	 * Builds a full bean, including the authorised groups and users, through getDlgBean, and
	 * returns null when no entity has this id. Loading the users can delete authorisation records
	 * for users that no longer exist.
	 */
	public DlgGroupBean getDlgGroup(int dlgGroupId) throws EntityException {
		return getDlgBean(fICActiveObjectService.getDelegatedGroup(dlgGroupId));
	}

	/**
	 * The global-admin check runs before the configuration check, so a non-admin gets
	 * AuthorizationException even when group actions are switched off. The returned bean carries
	 * only the stored name and the new entity id.
	 */
	@Nonnull
	public DlgGroupBean createDlgGroup(@Nonnull String dlgGroupName) throws GroupActionNotPermittedException, AuthorizationException {

		if (!fPermissionUtil.isGlobalAdmin()) {
			throw new AuthorizationException();
		}

		if (!fCacheManager.getCachedConfig().isDlgGrpActPerm()) {
			throw new GroupActionNotPermittedException(fI18n.getText(GROUP_ACTIONS_DISABLED));
		}
		CSUMDelegatedGroupEntity createdDlgGroup = fICActiveObjectService.createDelegatedGroup(dlgGroupName);
		LOG.debug("Group created: " + createdDlgGroup.getGroupName());

		DlgGroupBean dlgGroupBean = new DlgGroupBean();
		dlgGroupBean.setGroupName(createdDlgGroup.getGroupName());
		dlgGroupBean.setDlgGroupEntityId(createdDlgGroup.getID());

		return dlgGroupBean;
	}

	/**
	 * Looks up the entity by the bean's id and passes it to the service together with the acting
	 * user and the caller's origin string. The service alone decides the boolean result.
	 */
	public boolean deleteDlgGroup(DlgGroupBean dlgGroupBean, String origin) {

		int id = dlgGroupBean.getDlgGroupEntityId();

		CSUMDelegatedGroupEntity groupEntity = fICActiveObjectService.getDelegatedGroup(id);
		ConfluenceUser authenticatedUser = AuthenticatedUserThreadLocal.get();

		return fICActiveObjectService.deleteDelegatedGroup(groupEntity, authenticatedUser, origin);
	}

	/**
	 * Creates delegated groups, not just validates them: each requested name goes through
	 * createDlgGroupsFromArray and ends up in the success list, in the duplicate list, or in
	 * neither when creation fails. The existing groups are read once before the loop, so a name
	 * created earlier in this same call is not in that snapshot.
	 */
	public AddDlgConfirmBean validateDlgGroupCreate(String[] groupNameArr)
			throws GroupActionNotPermittedException, AuthorizationException {

		AddDlgConfirmBean confirmBean = new AddDlgConfirmBean();
		List<String> successfulGroups = new ArrayList<>();
		List<String> duplicateGroups = new ArrayList<>();
		DlgGroupBean[] existingDlgGroups = getDlgGroups();

		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

		for (String dlgGrpToBeCreated : groupNameArr) {
			createDlgGroupsFromArray(successfulGroups, duplicateGroups, existingDlgGroups, currentUser,
								dlgGrpToBeCreated);
		}

		confirmBean.setSuccessfulGroups(successfulGroups.toArray(new String[0]));
		confirmBean.setDuplicateGroups(duplicateGroups.toArray(new String[0]));

		return confirmBean;
	}

	/**
	 * Counts the existing groups whose name differs from the requested one, ignoring case. For
	 * example, with existing "A" and "B", the name "b" differs from "A" (count 1), then matches
	 * "B", so it is recorded as a duplicate and the loop breaks with 1 ≠ 2. The name "C" reaches
	 * count 2, which equals the length, so it is created.
	 */
	private void createDlgGroupsFromArray(List<String> successfulGroups,
											 List<String> duplicateGroups,
											 DlgGroupBean[] existingDlgGroups,
											 ConfluenceUser currentUser,
											 String dlgGrpToBeCreated)
			throws GroupActionNotPermittedException, AuthorizationException {
		if (existingDlgGroups.length != 0){

			int count = 0;
			for (DlgGroupBean existingDlgGroupBeans : existingDlgGroups) {
				if (!existingDlgGroupBeans.getGroupName().equalsIgnoreCase(dlgGrpToBeCreated)) {
					count++;
				}
				else {
					duplicateGroups.add(dlgGrpToBeCreated);

					// The group name and the text are joined without a space.
					String msg = dlgGrpToBeCreated + "group has already been added to delegated groups";

					fICActiveObjectService.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addDelegatedGroup,
							ICSUMActiveObjectService.CSUMAuditEventOutcome.error, null,
							dlgGrpToBeCreated, null, currentUser.getName(), msg, null, null);

					LOG.error(msg);

					break;
				}
			}

			// Reached only when no existing name matched, because a match breaks out of the loop
			// before count can reach the array length.
			if (count == existingDlgGroups.length) {

				try {

					// Any exception from createDlgGroup, including AuthorizationException or
					// actions being disabled, is caught here. It is audited with the same text as
					// a duplicate, and the name lands in neither result list.
					createDlgGroup(dlgGrpToBeCreated);

					successfulGroups.add(dlgGrpToBeCreated);

					String msg = "Delegated group added: " + dlgGrpToBeCreated;

					fICActiveObjectService.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addDelegatedGroup,
							ICSUMActiveObjectService.CSUMAuditEventOutcome.success, null,
							dlgGrpToBeCreated, null, currentUser.getName(), msg, null, null);

					LOG.debug(msg);

				} catch (Exception e) {

					String msg = dlgGrpToBeCreated + "group has already been added to delegated groups";

					fICActiveObjectService.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addDelegatedGroup,
							ICSUMActiveObjectService.CSUMAuditEventOutcome.error, null,
							dlgGrpToBeCreated, null, currentUser.getName(), msg, null, null);

					LOG.error(msg);

				}
			}
		}
		else {
			// Reached only while no delegated group exists yet. Here no audit entry is written and
			// exceptions from createDlgGroup propagate, which aborts the whole batch. The name
			// counts as a success only when a non-zero entity id came back.
			DlgGroupBean created = createDlgGroup(dlgGrpToBeCreated);
			if (created.getDlgGroupEntityId() != 0){
				successfulGroups.add(dlgGrpToBeCreated);
			}
		}
	}

	/**
	 * Lists the authorised groups only while the delegated group's name still resolves to a
	 * Confluence group; otherwise it returns an empty list even when records exist.
	 */
	public List<AuthGroupBean> getDlgAuthGroups(int dlgGroupId) throws EntityException {
		List<AuthGroupBean> authGroupBeans = new ArrayList<>();
		CSUMDelegatedGroupEntity dlgGroupEntity = fICActiveObjectService.getDelegatedGroup(dlgGroupId);

		if (fGroupManager.getGroup(dlgGroupEntity.getGroupName()) != null) {
			CSUMDlgGrpAuthGrpEntity[] authGroupEntities = dlgGroupEntity.getAuthGroups();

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
	 * Returns an empty list when no entity has this id. Authorisation records whose user key no
	 * longer resolves to an existing user are deleted while the list is built, so reading here
	 * also prunes the database.
	 */
	public List<AuthUserBean> getDlgAuthUsers(int dlgGroupId) {

		List<AuthUserBean> authUserBeans = new ArrayList<>();
		CSUMDelegatedGroupEntity dlgGroupEntity = fICActiveObjectService.getDelegatedGroup(dlgGroupId);

		if (dlgGroupEntity != null) {
			CSUMDlgGrpAuthUsrEntity[] authUserEntities = dlgGroupEntity.getAuthUsers();

			for (CSUMDlgGrpAuthUsrEntity authUserEntity : authUserEntities) {
				ConfluenceUser confUser =
						fUserAccessor.getExistingUserByKey(new UserKey(authUserEntity.getUserKey()));
				if (confUser == null) {
					fICActiveObjectService.delete(authUserEntity);
				}
				else {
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
	 * Returns null when the delegated group does not exist or has id 0. Group and user names are
	 * split on bare commas with no trimming, so names must arrive without surrounding spaces. The
	 * bean is loaded with its current authorised groups and users so that entries already present
	 * can be skipped.
	 */
	public AuthCreateResult authorizeUsersAndGroups(int dlgGroupId, String groups, String users,
										   String importViaGroups) throws EntityException {
		DlgGroupBean dlgGroupBean = getDlgGroup(dlgGroupId);

		AuthCreateResult authCreateResult;

		if (dlgGroupBean != null && dlgGroupBean.getDlgGroupEntityId() != 0) {

			List<String> groupList = new ArrayList<>();
			if (groups != null) {
				groupList = Arrays.asList(groups.split(COMMA_STRING));
			}

			// A Set, so a user named both directly and through group import is processed only
			// once.
			Set<String> userList = new HashSet<>();

			if (users != null) {
				String[] usersFromManual = users.split(COMMA_STRING);
				userList.addAll(Arrays.asList(usersFromManual));
			}

			if (importViaGroups != null) {
				// Expands the import group names into their members' usernames through
				// SpaceGroupUtil.
				String[] usersFromImport = fSpaceGroupUtil.getGroupMemberNamesViaImport(importViaGroups.split(","));
				List<String> usersFromImportList = Arrays.asList(usersFromImport);
				userList.addAll(usersFromImportList);
			}

			String dlgGroupName = dlgGroupBean.getGroupName();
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

			// The success counter is an int, so each helper returns the updated value and the
			// caller reassigns it, while the failure list is filled in place.
			for (String groupName : groupList) {
				authGroupSuccesses = authoriseGroupFromGroupList(dlgGroupId, dlgGroupName, authGroupNames,
										 currentUser, authGroupFailures, authGroupSuccesses, groupName);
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
				authUserSuccesses =
						authoriseUserFromUserList(dlgGroupBean, dlgGroupName, currentUser, authUserNames,
														authUserFailures, authUserSuccesses, userName);
			}

			authCreateResult = new AuthCreateResult(authGroupSuccesses, authUserSuccesses,
					authGroupFailures, authUserFailures);
		}
		else {
			return null;
		}

		return authCreateResult;
	}

	/**
	 * An unknown username is audited as an error and added to failures. A known user who is
	 * already authorised is skipped silently and counts as neither success nor failure. The check
	 * uses the usernames in the bean and is exact and case-sensitive.
	 */
	private int authoriseUserFromUserList(DlgGroupBean dlgGroupBean, String dlgGroupName,
									  ConfluenceUser currentUser, List<String> authUserNames,
										 List<String> authUserFailures, int authUserSuccesses, String userName) {
		ConfluenceUser userByName = fUserAccessor.getUserByName(userName);

		if (userByName != null) {
			if (!authUserNames.contains(userName)) {
				String userKeyStr = userByName.getKey().getStringValue();
				fICActiveObjectService.createDlgGrpAuthUser(dlgGroupBean, userKeyStr);
				authUserSuccesses++;

				String msg = "User authorized to manage " + dlgGroupName;

				fICActiveObjectService.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.authorizeUser,
							ICSUMActiveObjectService.CSUMAuditEventOutcome.success, null,
							dlgGroupName, userKeyStr, currentUser.getName(), msg, null, null);

				LOG.debug(msg);
			}
		}
		else {
			String msg = "User " + userName + " has not been found within confluence";

			fICActiveObjectService.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.authorizeUser,
					ICSUMActiveObjectService.CSUMAuditEventOutcome.error, null,
						dlgGroupName, null, currentUser.getName(), msg, null, null);

			LOG.error(msg);

			authUserFailures.add(userName);
		}
		return authUserSuccesses;
	}

	/**
	 * A group that exists and is not yet authorised gets a new authorisation record and a success
	 * audit entry. One already in authGroupNames is skipped silently. The else branch runs only
	 * when getGroup returns null, that is, when the group does not exist.
	 */
	private int authoriseGroupFromGroupList(int dlgGroupId, String dlgGroupName, List<String> authGroupNames,
						  ConfluenceUser currentUser, List<String> authGroupFailures,
											   int authGroupSuccesses, String groupName) throws EntityException {
		if (fGroupManager.getGroup(groupName) != null) {
			if (!authGroupNames.contains(groupName)) {
				fICActiveObjectService.createDlgGrpAuthGrp(groupName, dlgGroupId);
				authGroupSuccesses++;

				String msg = "Group " + groupName + " was authorized to manage " + dlgGroupName;

				fICActiveObjectService.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.authorizeGroup,
							ICSUMActiveObjectService.CSUMAuditEventOutcome.success, null,
							dlgGroupName, null, currentUser.getName(), msg, null, groupName);

				LOG.debug(msg);

			}
		}
		else {
			String msg = groupName + "The group(s) have already been authorized";
			fICActiveObjectService.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.authorizeGroup,
					ICSUMActiveObjectService.CSUMAuditEventOutcome.error, null,
						dlgGroupName, null, currentUser.getName(), msg, null, groupName);

			LOG.error(msg);
			authGroupFailures.add(groupName);
		}
		return authGroupSuccesses;
	}

	/**
	 * Looks up the stored entity id by name for each successful group. Duplicates are reported
	 * with id 0 because this call did not create them.
	 */
	public JSONAddGroupResultParent addDlgGroupConfirmation(AddDlgConfirmBean confirmBean) {

		String[] succGroups = confirmBean.getSuccessfulGroups();
		String[] dupGroups = confirmBean.getDuplicateGroups();

		List<JSONAddGroupResult> succList = new ArrayList<>();
		List<JSONAddGroupResult> dupList = new ArrayList<>();

		if (succGroups.length > 0) {
			for (String succGroup : succGroups) {
				JSONAddGroupResult successful;

				int dlgGroupId = fICActiveObjectService.getDlgGroupId(succGroup);

				successful = new JSONAddGroupResult(dlgGroupId, succGroup);
				succList.add(successful);
			}
		}
		if (dupGroups.length > 0) {
			for (String dupGroup : dupGroups){
				JSONAddGroupResult duplicate;

				duplicate = new JSONAddGroupResult(0, dupGroup);
				dupList.add(duplicate);
			}
		}

		return new JSONAddGroupResultParent(succList.toArray(new JSONAddGroupResult[0]),
												   dupList.toArray(new JSONAddGroupResult[0]));
	}

	/**
	 * Returns three rows: row 0 holds usernames that could not be de-authorised, row 1 holds group
	 * names that could not be de-authorised, and row 2 holds the removed group count and removed
	 * user count as strings. For example, users "a,b" where b is unknown plus one authorised group
	 * gives [["b"], [], ["1","1"]].
	 */
	public String[][] deauthUsersAndGroups(int dlgGroupId, String userNames, String groupNames,
								   String viaMembership) throws EntityException {

		int removedGroupsCount = 0;
		int removedUsersCount = 0;
		List<String> userNameList = new ArrayList<>();
		List<String> usersFailedToRemove = new ArrayList<>();
		List<String> groupsFailedToRemove = new ArrayList<>();

		String dlgGroupName = fICActiveObjectService.getDelegatedGroup(dlgGroupId).getGroupName();
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

		// Usernames given directly and members of the via-membership groups are collected into a
		// List. A name that appears twice is processed twice, and the second pass finds no record
		// and is counted as a failure.
		if ((userNames != null && !userNames.isEmpty()) ||
					(viaMembership != null && !viaMembership.isEmpty())) {

			if (userNames != null && !userNames.isEmpty()) {

				String[] userNameArray = userNames.split(COMMA_STRING);
				userNameList.addAll(Arrays.asList(userNameArray));
			}

			if (viaMembership != null && !viaMembership.isEmpty()) {
				userNameList.addAll(Arrays.asList(fSpaceGroupUtil
														.getGroupMemberNamesViaImport(viaMembership.split(","))));
			}

			for (String userName : userNameList) {

				ConfluenceUser user = fUserAccessor.getUserByName(userName);

				if (user == null) {
					usersFailedToRemove.add(userName);
				}
				else {
					UserKey userKey = user.getKey();

					try {
						// The user record is looked up by key within this delegated group; the
						// service throws DuplicateException when more than one record matches.
						CSUMDlgGrpAuthUsrEntity userEntity =
								fICActiveObjectService.getDlgGrpAuthUserByKeyAndGroupId(userKey,
										dlgGroupId);

						if (userEntity != null) {
							fICActiveObjectService.deleteDlgGrpAuthUser(userEntity);

							String msg = "User de-authorized from delegated group: " + dlgGroupName;

							fICActiveObjectService
									.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.deauthorizeUser,
										ICSUMActiveObjectService.CSUMAuditEventOutcome.success, null,
											dlgGroupName, userKey.getStringValue(),
												currentUser.getName(),
													msg, null, null);

							LOG.debug(msg);

							removedUsersCount++;
						}
						else {
							usersFailedToRemove.add(userName);

							String msg = "User failed to be de-authorized from delegated group: " + dlgGroupName;

							fICActiveObjectService
									.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType
																.deauthorizeUser,
											ICSUMActiveObjectService.CSUMAuditEventOutcome.error, null,
												dlgGroupName, userKey.getStringValue(),
													currentUser.getName(),
														msg, null, null);

							LOG.debug(msg);
						}
					}
					catch (DuplicateException e) {
						// On duplicates, every record the service returns for this user key is
						// deleted, and each deletion adds one to the removed count.
						LOG.error("exists in the database more than once - attempting to remove duplicate(s)",
								e);
						CSUMDlgGrpAuthUsrEntity[] userEntities =
								fICActiveObjectService.getDupAuthUsersByKey(userKey.getStringValue());

						for (CSUMDlgGrpAuthUsrEntity usrEntity : userEntities) {
							fICActiveObjectService.deleteDlgGrpAuthUser(usrEntity);
							removedUsersCount++;
						}
					}
				}
			}
		}
		// Each group's authorisation record is looked up by group name only, and only the first
		// returned record is deleted.
		if (groupNames != null && !groupNames.isEmpty()) {
			String[] groupNameArray = groupNames.split(COMMA_STRING);

			if (groupNameArray.length > 0) {

				CSUMDlgGrpAuthGrpEntity[] authGroupEntity;

				for (String groupName : groupNameArray) {
					// Reset on every pass so a lookup that throws does not reuse the previous
					// group's records.
					authGroupEntity = new CSUMDlgGrpAuthGrpEntity[0];

					try {
						authGroupEntity = fICActiveObjectService.getDlgGrpAuthGrp(groupName);
					}
					catch (DuplicateException e) {
						// On a duplicate error the group is reported as failed to remove
						LOG.info(e);
					}

					if (authGroupEntity.length < 1) {
						groupsFailedToRemove.add(groupName);

						String msg = "Group failed to be de-authorized: " + groupName +
											 " from dlg group: " + dlgGroupName;

						fICActiveObjectService
								.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.deauthorizeGroup,
									ICSUMActiveObjectService.CSUMAuditEventOutcome.error, null,
										dlgGroupName,
											null, currentUser.getName(), msg, null, groupName);

						LOG.debug(msg);
					}
					else  if (authGroupEntity[0] != null) {

						fICActiveObjectService.deleteDlgGrpAuthGrp(authGroupEntity[0]);
						removedGroupsCount++;

						String msg = "Group de-authorized: " + groupName + " from dlg group: " + dlgGroupName;

						fICActiveObjectService
								.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.deauthorizeGroup,
											ICSUMActiveObjectService.CSUMAuditEventOutcome.success, null,
												dlgGroupName,
													null, currentUser.getName(), msg, null, groupName);

						LOG.debug(msg);

					}
				}
			}
		}

		// List.toArray fills the pre-sized arrays in place.
		String[] usersFailedArr = new String[usersFailedToRemove.size()];
		String[] groupsFailedArr = new String[groupsFailedToRemove.size()];

		usersFailedToRemove.toArray(usersFailedArr);
		groupsFailedToRemove.toArray(groupsFailedArr);

		// Rows 0 and 1 of this [3][2] allocation are replaced by arrays sized to the failure
		// counts; only row 2 keeps length 2.
		String[][] data = new String[3][2];
		data[0] = usersFailedArr;
		data[1] = groupsFailedArr;
		data[2][0] = String.valueOf(removedGroupsCount);
		data[2][1] = String.valueOf(removedUsersCount);

		return data;
	}

	/**
	 * Pages through groups whose names contain the search term. A dlgGroupId of 0 adds every group
	 * on a page with no cap; any other value only enables the per-page cap and filters nothing.
	 * Paging stops on the last page or when exactly max names are held. For example, with id 0,
	 * max 5 and a first page of 3 groups, the list holds 3 names and the next page is read.
	 */
	public List<String> performGroupSearch(String searchTerm, int max, int dlgGroupId) throws EntityException {

		Query<Group> query = buildGroupQuery(searchTerm);
		SearchResult<Group> searchResult = fUserAccessor.findGroups(query);
		Pager<Group> visibleGroups = searchResult.pager();

		boolean exitLoop;
		List<String> matches = new ArrayList<>();
		do {
			List<Group> currentPage = visibleGroups.getCurrentPage();
			for (Group group : currentPage) {
				if (dlgGroupId == 0) {
					matches.add(group.getName());
				}
				else {
					// The check comes before the add, so a page can add up to max + 1 names.
					if (matches.size() > max) {
						break;
					}

					matches.add(group.getName());
				}
			}

			exitLoop = visibleGroups.onLastPage() || matches.size() == max;
			if (!exitLoop) {
				visibleGroups.nextPage();
			}
		}
		while (!exitLoop);

		return matches;
	}

	/**
	 * Same paging as performGroupSearch, but keeps only names authorised for the given delegated
	 * group. authGroupSearch advances the pager itself and reports when to stop.
	 */
	public List<String> performAuthGroupSearch(String searchTerm, int max, int dlgGroupId) throws EntityException {

		Query<Group> query = buildGroupQuery(searchTerm);
		SearchResult<Group> searchResult = fUserAccessor.findGroups(query);
		Pager<Group> visibleGroups = searchResult.pager();

		boolean exitLoop;
		List<String> matches = new ArrayList<>();
		do {
			exitLoop = authGroupSearch(max, dlgGroupId, visibleGroups, matches);
		}
		while (!exitLoop);
		return matches;
	}

	/**
	 * Reloads the delegated group's authorised groups on every page and matches them against the
	 * page's groups by name, ignoring case. It moves the pager to the next page unless it returns
	 * true, so callers must not call nextPage themselves. The entity for dlgGroupId must exist,
	 * since its auth groups are read directly.
	 */
	private boolean authGroupSearch(int max, int dlgGroupId, Pager<Group> visibleGroups, List<String> matches) {
		List<Group> currentPage = visibleGroups.getCurrentPage();
		CSUMDlgGrpAuthGrpEntity[] authGroupEntities = fICActiveObjectService
															  .getDelegatedGroup(dlgGroupId).getAuthGroups();
		for (CSUMDlgGrpAuthGrpEntity groupEntity : authGroupEntities) {
			for (Group group : currentPage) {
				if (groupEntity.getGroupName().equalsIgnoreCase(group.getName())) {
					matches.add(group.getName());
				}
			}
			// Checked once per authorised group, so a single pass can push the count past max
			// before the loop stops.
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
	 * Builds a case-as-stored "contains" query on group names. A null term is rejected with
	 * IllegalArgumentException before any search runs.
	 */
	private Query<Group> buildGroupQuery(String searchTerm) {
		if (searchTerm != null) {
			Query<Group> retQuery = (Query<Group>) new GroupNameTermQuery(searchTerm, "contains");

			return retQuery;
		}
		else {
			throw new IllegalArgumentException("Search term should not be null");
		}
	}

	/**
	 * Copies the group names in list order; an empty list gives an empty array.
	 */
	public String[] fillFormatData(List<AuthGroupBean> groups) {
		String[] data = new String[groups.size()];

		for (int i = 0; i < groups.size(); i++) {
			data[i] = groups.get(i).getGroupName();
		}

		return data;
	}

	/**
	 * Asks Crowd for at most 10 users whose username, display name or email contains the query.
	 * Deactivated users are removed afterwards when the configured handling is "hide" in any case.
	 * Because the limit applies before that filter, fewer than 10 results can come back.
	 */
	public Map<String, UserSearchResult[]> searchAuthUsers(String query) {

		boolean disabledUsersHidden = false;
		UserSearchResult o;

		ICachedConfig cachedConfig = fCacheManager.getCachedConfig();
		if (cachedConfig.getDisabledUserHandling().equalsIgnoreCase("hide")) {
			disabledUsersHidden = true;
		}

		List<UserSearchResult> jsonObjList = new ArrayList<>();
		EntityQuery<User> userQuery =
				QueryBuilder.queryFor(User.class, EntityDescriptor.user())
						.with(Combine.anyOf(new SearchRestriction[]{Restriction.on(UserTermKeys.USERNAME).containing(query),
								Restriction.on(UserTermKeys.DISPLAY_NAME).containing(query),
								Restriction.on(UserTermKeys.EMAIL).containing(query)}))
						.startingAt(0).returningAtMost(10);

		Iterable<User> results = fCrowdService.search(userQuery);

		for (User aUser : results) {
			o = new UserSearchResult(aUser.getName(), aUser.getDisplayName(), aUser.getEmailAddress());
			jsonObjList.add(o);
		}

		fUserUtil.removeDisabledUsers(disabledUsersHidden, jsonObjList);

		return transferJsonObjListSortedMap(jsonObjList);
	}

	/**
	 * Sorts the caller's list in place by lower-cased username, so the passed list is reordered
	 * too; for example "bob","Alice" becomes "Alice","bob". The result is a single-entry HashMap
	 * under the key "users".
	 */
	public Map<String, UserSearchResult[]> transferJsonObjListSortedMap(List<UserSearchResult> jsonObjList) {

		jsonObjList.sort(Comparator.comparing(o -> o.getUsername().toLowerCase()));

		UserSearchResult[] jsonObjArr = new UserSearchResult[jsonObjList.size()];
		jsonObjList.toArray(jsonObjArr);

		Map<String, UserSearchResult[]> result = new HashMap<>();
		result.put("users", jsonObjArr);

		return result;
	}

	/**
	 * Resolves each authorised user's key to a user for the data table. getDlgGroup has already
	 * deleted records for users that no longer exist. An unknown delegated group yields an empty
	 * table instead of null.
	 */
	public DataTableUserList listAuthUsers(int dlgGroupId) throws EntityException {
		DlgGroupBean dlGroup = getDlgGroup(dlgGroupId);
		if (dlGroup != null) {
			List<AuthUserBean> authUsers = dlGroup.getAuthUsers();
			List<com.atlassian.user.User> users = new ArrayList<>();
			ConfluenceUser user;
			for (AuthUserBean authUserBean : authUsers) {
				String keyString = authUserBean.getKey();
				UserKey userkey = new UserKey(keyString);
				user = fUserAccessor.getUserByKey(userkey);
				users.add(user);
			}

			com.atlassian.user.User[] userArr = new com.atlassian.user.User[authUsers.size()];
			users.toArray(userArr);
			return new DataTableUserList(userArr, fUserAccessor, fGroupManager, fCacheManager, fGroupUtil);
		}
		else {
			return new DataTableUserList(new com.atlassian.user.User[0], fUserAccessor, fGroupManager,
												 fCacheManager, fGroupUtil);
		}

	}

	/**
	 * Filters the delegated group's authorised users in memory. The query "*" returns all of them;
	 * any other query is a case-sensitive substring test on full name, username and email, so
	 * "ann" matches "joann" but not "Ann". A key that no longer resolves aborts the whole search
	 * with AuthorizationException, and unlike getDlgAuthUsers nothing is pruned.
	 */
	public Map<String, UserSearchResult[]> searchAuthUsersFromGroup(String query, int dlgGroupId)
			throws AuthorizationException {

		boolean disabledUsersHidden = false;
		UserSearchResult o;

		ICachedConfig cachedConfig = fCacheManager.getCachedConfig();
		if (cachedConfig.getDisabledUserHandling().equalsIgnoreCase("hide")) {
			disabledUsersHidden = true;
		}

		List<UserSearchResult> jsonObjList = new ArrayList<>();
		CSUMDlgGrpAuthUsrEntity[] authUsers =
				fICActiveObjectService.getDelegatedGroup(dlgGroupId).getAuthUsers();

		ConfluenceUser authUser;
		String authUserKeyStr;
		for (CSUMDlgGrpAuthUsrEntity userEntity : authUsers) {
			authUserKeyStr = userEntity.getUserKey();
			UserKey userkey = new UserKey(authUserKeyStr);
			authUser = fUserAccessor.getUserByKey(userkey);
			if (authUser == null) {
				LOG.error("User not authorized");
				throw new AuthorizationException("User with key [" + userkey + "] not authorized");
			}

			String fullName = authUser.getFullName();
			String userName = authUser.getName();
			String email = authUser.getEmail();

			if (!query.equalsIgnoreCase("*")) {
				if (fullName.contains(query) || userName.contains(query) ||
							email.contains(query)) {
					o = new UserSearchResult(userName, fullName, email);
					jsonObjList.add(o);
				}
			}
			else {
				o = new UserSearchResult(userName, fullName, email);
				jsonObjList.add(o);
			}

		}

		fUserUtil.removeDisabledUsers(disabledUsersHidden, jsonObjList);

		return transferJsonObjListSortedMap(jsonObjList);
	}

	/**
	 * Runs in a fixed order: the authorisation check, then collecting users from names and
	 * membership groups, then the last-user guard, then the removals. A guard failure therefore
	 * throws before any membership changes. Unknown usernames are dropped silently. The result
	 * lists, per target group, the usernames that were not members of it, so one name can appear
	 * once for each such group.
	 */
	public List<String> removeUsersSpaceDlgGroups(String dlgGroups, String userNames,
								  String membershipGroups, Space space) throws RemoveAllUsersException,
																						   EntityException,
																						   AuthorizationException {

		List<String> groups = Arrays.asList(dlgGroups.split(","));

		ICSUMActiveObjectService.CSUMOperationType operationType =
				ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup;

		// Requires space permission and that every named group is delegated to the acting user;
		// otherwise it audits and throws.
		checkUserAuthorization(space, groups, operationType);

		Set<ConfluenceUser> userList = new HashSet<>();

		if (userNames != null && !userNames.isEmpty()) {

			String[] users = userNames.split(COMMA_STRING);

			for (String userName : users) {
				ConfluenceUser userByName = fUserAccessor.getUserByName(userName);
				if (userByName != null) {
					userList.add(userByName);
				}
			}

		}

		if (membershipGroups != null && !membershipGroups.isEmpty()) {
			removeUsersWithGroupMembership(membershipGroups, space, groups, userList);
		}

		// Joined usernames feed isRemovingLastUser, and an empty string means nobody would be
		// removed, so the guard is skipped.
		String usersToStr = userList.stream().map(Entity::getName)
									.collect(Collectors.joining(COMMA_STRING));

		if (!usersToStr.isEmpty()) {
			if (isRemovingLastUser(dlgGroups, usersToStr, space)) {
				throw new RemoveAllUsersException(fI18n.getText("csum.error.remove.last.user"));
			}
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

	/**
	 * Removes each collected user only where they are a member and audits the success. Non-members
	 * are added to the failure list by username and nothing is changed for them.
	 */
	private void removeMembershipFromGroupList(Space space, Set<ConfluenceUser> userList,
										  ConfluenceUser currentUser, List<String> failedToRemove,
											   Group groupObj) throws EntityException {

		String groupName = groupObj.getName();

		for (ConfluenceUser userObj : userList) {
			if (fGroupManager.hasMembership(groupObj, userObj)) {
				fGroupManager.removeMembership(groupObj, userObj);

				String msg = "User removed from group: " + groupName;

				fICActiveObjectService
						.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup,
							ICSUMActiveObjectService.CSUMAuditEventOutcome.success, space,
								groupName,
									userObj.getKey().getStringValue(),
										currentUser.getName(), msg,
											null, null);

				LOG.debug(msg);
			}
			else {
				failedToRemove.add(userObj.getName());
			}
		}
	}

	/**
	 * Adds every member of each existing membership group to the user set. If a membership group
	 * is also one of the target groups and grants the use or administer Confluence permission, it
	 * audits and throws instead, because removing a group's members by that group's own membership
	 * would empty it.
	 */
	private void removeUsersWithGroupMembership(String membershipGroups, Space space,
									   List<String> groups,
									   Set<ConfluenceUser> userList) throws EntityException,
																				   RemoveAllUsersException {
		String[] membershipGroupArr = membershipGroups.split(COMMA_STRING);

		Group group;
		for (String groupName : membershipGroupArr) {
			if (groups.contains(groupName)) {
				if (isSystemGroup(groupName)) {

					String msg = "Trying to remove members of " + groupName +
										 " by removing members with membership of " + groupName;

					fICActiveObjectService
							.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup,
										ICSUMActiveObjectService.CSUMAuditEventOutcome.error, space,
											groupName, null,
												AuthenticatedUserThreadLocal.getUsername(),
													msg, null, null);

					LOG.error(msg);

					throw new RemoveAllUsersException(
							fI18n.getText("csum.error.remove.last.user"));
				}
			}

			group = fGroupManager.getGroup(groupName);

			if (group != null) {
				for (ConfluenceUser userObject : fUserAccessor.getMembers(group)) {
					userList.add(userObject);
				}
			}
		}
	}

	/**
	 * Same paging as performGroupSearch, but keeps only groups that appear in the user's cached
	 * delegated-group list. The per-group check runs before the page-level stop test.
	 */
	public List<String> performSpaceDlgGroupSearch(String prefix, int max, ConfluenceUser user)
			throws EntityException, JAXBException {

		Query<Group> query = buildGroupQuery(prefix);
		SearchResult<Group> searchResult = fUserAccessor.findGroups(query);
		Pager<Group> visibleGroups = searchResult.pager();

		boolean exitLoop;
		List<String> matches = new ArrayList<>();
		do {
			List<Group> currentPage = visibleGroups.getCurrentPage();
			for (Group group : currentPage) {
				if (dlgGroupSearchPage(max, user, matches, group)) {
					break;
				}
			}

			exitLoop = visibleGroups.onLastPage() || matches.size() == max;
			if (!exitLoop) {
				visibleGroups.nextPage();
			}
		}
		while (!exitLoop);

		return matches;
	}

	/**
	 * Re-reads and re-parses the user's cached delegated-group XML strings for every group
	 * examined. It adds the group's name once for each matching cache entry, ignoring case, and
	 * returns true once more than max names are held.
	 */
	private boolean dlgGroupSearchPage(int max, ConfluenceUser user, List<String> matches, Group group)
			throws JAXBException {
		String[] groupEntryBeans = fCacheManager.getDlgGroupsForUser(user);

		CSUMDlgGroupCacheEntry[] visibleGroupList = new CSUMDlgGroupCacheEntry[groupEntryBeans.length];
		for (int i = 0; i < groupEntryBeans.length; i++) {
			visibleGroupList[i] = DlgEntryXmlStrConv.stringToBean(groupEntryBeans[i]);
		}

		for (CSUMDlgGroupCacheEntry cachedDlgGroup : visibleGroupList) {
			if (cachedDlgGroup.getGroupName().equalsIgnoreCase(group.getName())) {
				matches.add(group.getName());
			}
		}

		return matches.size() > max;
	}

	/**
	 * Builds one row per cache entry: the entity id, the group name, and "true" or "false" for
	 * whether the Confluence group still exists. For example, an entry with id 12 for an existing
	 * group gives ["12", name, "true"]. The paging numbers pass straight through to the table
	 * bean.
	 */
	public DataTableGroupList formatSpaceDelegatedGroupData(CSUMDlgGroupCacheEntry[] groups, int draw,
														int filteredRecords,
														int totalRecords)
			throws EntityException {
		String[][] data;

		int i = 0;
		String[] groupDataArr;
		data = new String[groups.length][];
		String groupName;
		boolean isValid;
		for (CSUMDlgGroupCacheEntry group : groups) {
			groupName = group.getGroupName();

			isValid = fGroupManager.getGroup(groupName) != null;

			groupDataArr = new String[]{String.valueOf(group.getDlgGroupEntityId()), groupName,
												String.valueOf(isValid)};
			data[i++] = groupDataArr;
		}

		return new DataTableGroupList(data, false, draw, filteredRecords, totalRecords);
	}

	/**
	 * Looks the delegated group up by name; the service may throw DuplicateException when the name
	 * matches more than one entity.
	 */
	public DlgGroupBean getDlgGroupBean(String dlgGroup) throws DuplicateException, EntityException {
		return getDlgBean(fICActiveObjectService.getDelegatedGroup(dlgGroup));
	}

	/**
	 * Returns null for a null entity. Otherwise it fills the bean with the name, the id, the
	 * authorised groups and the authorised users, and the last of these may delete records for
	 * users that no longer exist.
	 */
	private DlgGroupBean getDlgBean(CSUMDelegatedGroupEntity delegatedGroup) throws EntityException {

		DlgGroupBean dlgGroupBean = null;

		if (delegatedGroup != null) {

			dlgGroupBean = new DlgGroupBean();

			int id = delegatedGroup.getID();

			dlgGroupBean.setGroupName(delegatedGroup.getGroupName());
			dlgGroupBean.setDlgGroupEntityId(id);
			dlgGroupBean.setAuthGroups(getDlgAuthGroups(id));
			dlgGroupBean.setAuthUsers(getDlgAuthUsers(id));
		}

		return dlgGroupBean;
	}

	/**
	 * True only when the name resolves to a stored delegated group with a non-zero id. Because it
	 * builds a full bean, calling it can also prune stale authorised users.
	 */
	public boolean isDlgGroup(String groupName) throws DuplicateException, EntityException {
		boolean result = false;

		DlgGroupBean dlgGroup = getDlgGroupBean(groupName);

		if (dlgGroup != null) {
			result = dlgGroup.getDlgGroupEntityId() != 0;
		}

		return result;
	}

	/**
	 * Both lists are fetched before any deletion. The loops remove every authorised-user and
	 * authorised-group record across all delegated groups, while the delegated-group entities
	 * themselves remain.
	 */
	public void delAllDbAuthUsersAndGroups() {

		CSUMDlgGrpAuthUsrEntity[] allUsers = fICActiveObjectService.getAllAuthUsers();
		CSUMDlgGrpAuthGrpEntity[] allGroups = fICActiveObjectService.getAllAuthGroups();

		for (CSUMDlgGrpAuthUsrEntity user : allUsers) {
			fICActiveObjectService.deleteDlgGrpAuthUser(user);
		}
		for (CSUMDlgGrpAuthGrpEntity group : allGroups) {
			fICActiveObjectService.deleteDlgGrpAuthGrp(group);
		}
	}

	/**
	 * Only clears the cached authorised users; nothing is repopulated in this method.
	 */
	public void rebuildAuthUserCache() {
		fCacheManager.deleteAuthUsers();
	}

	/**
	 * Each element is a cached delegated-group entry as an XML string, which DlgEntryXmlStrConv
	 * turns into a bean. Arrays.asList gives a fixed-size list.
	 */
	@Nonnull
	public List<String> getDlgGroupsForUser(ConfluenceUser remoteUser) {
		return Arrays.asList(fCacheManager.getDlgGroupsForUser(remoteUser));
	}

	public DataTableUserList getAuthUsersInDatatableFormat(DlgGroupBean dlgGroup) throws EntityException {
		return listAuthUsers(dlgGroup.getDlgGroupEntityId());
	}

	public void unauthorizeGroup(String groupName) {
		fICActiveObjectService.deleteAuthorizedGroup(groupName);
	}

	/**
	 * True when any requested name is missing from the acting user's delegated groups, using an
	 * exact, case-sensitive match. For example, delegated "a","b" with a request for "a","c" gives
	 * true. If parsing fails partway, only the entries parsed before the failure count.
	 */
	private boolean isNotDelegatedForAllGroups(@Nonnull List<String> groupNames) {
		List<String> delegatedGroups = new ArrayList<>();
		try {
			for (String s : getDlgGroupsForUser(AuthenticatedUserThreadLocal.get())) {
				CSUMDlgGroupCacheEntry csumDlgGroupCacheEntry = DlgEntryXmlStrConv.stringToBean(s);
				String groupName = csumDlgGroupCacheEntry.getGroupName();
				delegatedGroups.add(groupName);
			}
		}
		catch (JAXBException e) {
			LOG.error("Exception during delegated group cache value conversion", e);
		}

		return !delegatedGroups.containsAll(groupNames);
	}

	/**
	 * Denies when the user lacks space permission or any group is not delegated to them. It writes
	 * an "unauthorized" audit entry with no group and throws with the "notpermitted" text.
	 */
	private void checkUserAuthorization(Space space, List<String> groups,
							   ICSUMActiveObjectService.CSUMOperationType operationType)
			throws AuthorizationException {
		if (!fPermissionUtil.isAuthorized(space) || isNotDelegatedForAllGroups(groups)) {
			String msg = "UNAUTHORIZED access attempt by user: " + AuthenticatedUserThreadLocal.getUsername();

			fICActiveObjectService
					.createAuditEntity(operationType,
							ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, space,
								null, null, AuthenticatedUserThreadLocal.getUsername(),
									msg, null, null);

			LOG.error(msg);
			throw new AuthorizationException(fI18n.getText("notpermitted"));
		}
	}

	/**
	 * The authorisation check runs before any lookup or change. importViaGroups must not be null
	 * because it is split unconditionally further down. An EntityException during the additions is
	 * audited through SpaceGroupUtil's service handle and rethrown, so memberships added before it
	 * remain.
	 */
	public JSONAddUserResultBean[] addUsersToGroups(Space space, String groupNames, String userNames,
												String importViaGroups) throws AuthorizationException, EntityException {

		String[] groupNameArr = groupNames.split(",");

		ICSUMActiveObjectService.CSUMOperationType operationType =
				ICSUMActiveObjectService.CSUMOperationType.addUserToGroup;

		checkUserAuthorization(space, Arrays.asList(groupNameArr), operationType);

		List<JSONAddUserResultBean> groupResults = new ArrayList<>();

		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

		try {
			addProvidedUsersToProvidedGroups(space, userNames, importViaGroups, groupNameArr,
					 groupResults, currentUser);
		} catch (EntityException e) {
			fSpaceGroupUtil.fAos.createAuditEntity(
					ICSUMActiveObjectService.CSUMOperationType.addUserToGroup,
						ICSUMActiveObjectService.CSUMAuditEventOutcome.error, space, null,
							null, currentUser.getName(), e.getLocalizedMessage(), null, null);

			LOG.error("Exception during addition of space group members", e);
			throw e;
		}

		return groupResults.toArray(new JSONAddUserResultBean[0]);
	}

	/**
	 * Validates the users once for all groups, then adds the configured auto-join groups to the
	 * target list. For each existing group it adds every valid user who is not yet a member and
	 * audits each addition. totalUsers counts valid and invalid users, so with 3 valid, 1 invalid
	 * and 1 already a member, the group reports 2 added, 1 unsuccessful and a total of 4.
	 */
	private void addProvidedUsersToProvidedGroups(Space space, String userNames, String importViaGroups,
												String[] groupNameArr,
											List<JSONAddUserResultBean> groupResults,
				ConfluenceUser currentUser) throws EntityException {

		List<String> unSuccessfulUsers = new ArrayList<>();
		List<String> unSuccessfulUserNames = new ArrayList<>();
		List<String> unSuccessfulUserReasons = new ArrayList<>();

		List<Group> groups = new ArrayList<>();

		for (String groupName : groupNameArr) {
			groups.add(fGroupManager.getGroup(groupName));
		}

		// The comma-split user names and import groups are checked against the space by
		// SpaceGroupUtil; invalid users appear only in the total, not in the per-group lists.
		SpaceGroupUtil.OperationResult<ConfluenceUser> userValidationResult =
				fSpaceGroupUtil.validateCSVUsers(space, userNames, importViaGroups.split(","));

		int totalUsers = userValidationResult.successes.size() + userValidationResult.failures.size();

		int successfulUsersCounter;

		String autoJoinGroupsStr = fCacheManager.getCachedConfig().getAutoJoinGroups();

		if (autoJoinGroupsStr != null && !autoJoinGroupsStr.isEmpty()) {
			getAutoJoinGroups(groups, autoJoinGroupsStr);
		}

		for (Group aGroup : groups) {

			// A group name that getGroup could not resolve leaves a null here, and that group
			// produces no result entry.
			if (aGroup != null) {

				successfulUsersCounter = 0;
				// The lists are reused across groups and cleared each time; toArray copies their
				// contents into the bean first, so earlier results keep their values.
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

						fICActiveObjectService
								.createAuditEntity(
										ICSUMActiveObjectService.CSUMOperationType.addUserToGroup,
											ICSUMActiveObjectService.CSUMAuditEventOutcome.success,
												space, aGroup.getName(), userKey, currentUser.getName(),
													null, null, null);
						successfulUsersCounter++;
					}
					else {

						unSuccessfulUsers.add(userKey);
						unSuccessfulUserNames.add(userName);
						unSuccessfulUserReasons.add(MEMBERSHIP_REASON);
					}
				}

				JSONAddUserResultBean groupData =
						new JSONAddUserResultBean(
								aGroup.getName(), successfulUsersCounter,
								unSuccessfulUsers.toArray(new String[0]),
								unSuccessfulUserNames.toArray(new String[0]),
								unSuccessfulUserReasons.toArray(new String[0]),
								totalUsers);

				groupResults.add(groupData);
			}
		}
	}

	/**
	 * Appends each configured auto-join group that exists and is not already in the list, changing
	 * the caller's list in place. Duplicates are judged by Group equality.
	 */
	private void getAutoJoinGroups(List<Group> groups, String autoJoinGroupsStr) throws EntityException {

		String[] autoJoinGroupArr = autoJoinGroupsStr.split(",");

		for (String groupName : autoJoinGroupArr) {
			Group autoGroup = fGroupManager.getGroup(groupName);
			if (autoGroup != null && !groups.contains(autoGroup)) {
				groups.add(autoGroup);
			}
		}
	}

	/**
	 * Returns false when userNames is null; otherwise it checks each named group through
	 * isRemoveUsers.
	 */
	public boolean isRemovingLastUser(String dlgGroups, String userNames, Space space)
			throws EntityException {

		boolean removingAllUsers = false;

		List<ConfluenceUser> activeUsers = new ArrayList<>();
		List<ConfluenceUser> disabledUsers = new ArrayList<>();

		Set<Group> allGroupsSet = new HashSet<>();

		String[] dlgGroupArr = dlgGroups.split(",");

		if (userNames != null) {

			removingAllUsers = isRemoveUsers(userNames, space, removingAllUsers, activeUsers, disabledUsers,
					allGroupsSet, dlgGroupArr);
		}
		return removingAllUsers;
	}

	/**
	 * Only groups that grant the use or administer Confluence permission are tested. The first
	 * group the removal would empty is audited and stops the loop with true. For other groups the
	 * flag keeps its previous value, which is still false because a true value breaks the loop.
	 */
	private boolean isRemoveUsers(String userNames, Space space, boolean removingAllUsers,
							  List<ConfluenceUser> activeUsers,
								  List<ConfluenceUser> disabledUsers, Set<Group> allGroupsSet,
								  String[] dlgGroupArr) throws EntityException {
		List<String> userNamesList = Arrays.asList(userNames.split(","));

		for (String groupName : dlgGroupArr) {
			allGroupsSet.add(fGroupManager.getGroup(groupName));
		}

		ConfluenceUser user;
		for (Group currentGroup : allGroupsSet) {
			// Both lists are shared across groups and cleared so each group is judged on its own.
			disabledUsers.clear();
			activeUsers.clear();

			if (fPermissionUtil.hasPermission(currentGroup, "USECONFLUENCE")
						|| fPermissionUtil.hasPermission(currentGroup, "ADMINISTRATECONFLUENCE")) {

				for (String userName : userNamesList) {
					user = fUserAccessor.getUserByName(userName);

					if (fUserAccessor.isDeactivated(user)) {
						disabledUsers.add(user);
					}
					else {
						activeUsers.add(user);
					}
				}

				removingAllUsers = isRemovingAllUsers(userNamesList, activeUsers, disabledUsers,
															  currentGroup);
			}

			if (removingAllUsers) {

				String msg = "Trying to remove all members from a system group: " + currentGroup;

				fICActiveObjectService
						.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup,
								ICSUMActiveObjectService.CSUMAuditEventOutcome.error, space,
								currentGroup.getName(), null, AuthenticatedUserThreadLocal
										.getUsername(), msg, null, null);

				LOG.error(msg);

				break;
			}
		}
		return removingAllUsers;
	}

	/**
	 * True when the number of names given (active plus disabled) equals the group's member count,
	 * or when every active member is among the names. For example, with members a, b and c where c
	 * is deactivated, removing a and b gives 2 ≠ 3, but both active members are listed, so the
	 * result is true. The first test compares counts only and does not match names.
	 */
	public boolean isRemovingAllUsers(List<String> userNamesList, List<ConfluenceUser> users,
		List<ConfluenceUser> disabledUsers, Group group) {

		List<String> members = fUserAccessor.getMemberNamesAsList(group);

		int numOfUsersInGroup = members.size();

		return numOfUsersInGroup == users.size() + disabledUsers.size()
					   || isRemovingAllActiveUsers(userNamesList, members);

	}

	/**
	 * Collects the group's members that are not deactivated and checks that all of them are in the
	 * removal list. A group with no active members yields an empty list, for which containsAll
	 * returns true.
	 */
	private boolean isRemovingAllActiveUsers(List<String> userNamesList, List<String> allUserNames) {

		List<String> activeUsers = new ArrayList<>();

		for (String userName : allUserNames) {
			if (!fUserAccessor.isDeactivated(userName)) {
				activeUsers.add(userName);
			}
		}

		return userNamesList.containsAll(activeUsers);

	}

	/**
	 * Reads the same cached flag that createDlgGroup checks before creating a group.
	 */
	public boolean dlgGroupActionsPermitted() {
		return fCacheManager.getCachedConfig().isDlgGrpActPerm();
	}

	/**
	 * Treats a group as a system group when it grants the use or administer Confluence permission,
	 * the same test the last-user guard applies.
	 */
	private boolean isSystemGroup(String groupName) throws EntityException {

		boolean matched = false;
		Group aGroup = fGroupManager.getGroup(groupName);

		if (fPermissionUtil.hasPermission(aGroup, "USECONFLUENCE")
					|| fPermissionUtil.hasPermission(aGroup, "ADMINISTRATECONFLUENCE")) {
			matched = true;
		}
		return matched;
	}
}
