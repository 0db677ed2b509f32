/*
 * Confluence component, exported as a public service, that adds users to space delegated groups
 * and removes them on behalf of the current user. Both public operations first run
 * checkUserAuthorization. It needs space authorization from CSUMPermissionUtil and a cached
 * delegation entry for every requested group; only after that are groups resolved through
 * GroupManager and memberships changed. Each added or removed membership, each refused access and
 * each blocked removal is written as an audit entity through the active-object service. Removal
 * also keeps a guard: a group holding the USECONFLUENCE or ADMINISTRATECONFLUENCE global
 * permission may not lose all of its active members, and the request fails before any membership
 * is removed.
 */
package com.jalvevik.confluence.csum.publicapi.components;

import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.Entity;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService.CSUMOperationType;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.IPublicCSUMDlgSpaceGroupManager;
import com.jalvevik.confluence.csum.api.RemoveAllUsersException;
import com.jalvevik.confluence.csum.api.beans.JSONAddUserResultBean;
import com.jalvevik.confluence.csum.service.cache.CSUMCachedDlgGroup;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.DlgEntryXmlStrConv;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil.OperationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import jakarta.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService
@PublicApi
public class PublicCSUMDlgSpaceGroupUtil implements IPublicCSUMDlgSpaceGroupManager {

	private static final Logger LOG = LogManager.getLogger(PublicCSUMDlgSpaceGroupUtil.class);

	private final ICSUMActiveObjectService fICActiveObjectService;

	private final ICSUMCacheManager fCacheManager;

	private final I18nResolver fI18n;

	private final GroupManager fGroupManager;

	private final CSUMPermissionUtil fPermissionUtil;

	private final SpaceGroupUtil fSpaceGroupUtil;

	private final UserAccessor fUserAccessor;
	
	private final SpaceManager fSpaceManager;
	
	/**
	 * Second reference to the audit service; only the EntityException path of addUsersToGroups
	 * uses it.
	 */
	ICSUMActiveObjectService fAos;

	private static final String COMMA_STRING = ",";
	/**
	 * Reason reported for each user who was already a member of the group when adding.
	 */
	private static final String MEMBERSHIP_REASON = "membership";
	/**
	 * Global permission names; a group holding either one is treated as a system group by
	 * isSystemGroup and isRemovingLastUser.
	 */
	private static final String USE_CONFLUENCE = "USECONFLUENCE";
	private static final String ADMINISTRATE_CONFLUENCE = "ADMINISTRATECONFLUENCE";

	@Autowired
	public PublicCSUMDlgSpaceGroupUtil(
		ICSUMActiveObjectService iCActiveObjectService,
		ICSUMCacheManager cacheManager, 
		@ComponentImport I18nResolver i18N,
		@ComponentImport UserAccessor userAccessor,
		@ComponentImport GroupManager groupManager,
		CSUMPermissionUtil permissionUtil,
		SpaceGroupUtil spaceGroupUtil,
		ICSUMActiveObjectService aos,
		@ComponentImport SpaceManager spaceManager ) {

		fICActiveObjectService = iCActiveObjectService;
		fCacheManager = cacheManager;
		fI18n = i18N;
		fGroupManager = groupManager;
		fPermissionUtil = permissionUtil;
		fSpaceGroupUtil = spaceGroupUtil;
		fAos = aos;
		fUserAccessor = userAccessor;
		fSpaceManager = spaceManager;
	}

	@Override
	public JSONAddUserResultBean[] addUsersToGroups(Space space, String groupNames, String userNames, String importViaGroups) throws AuthorizationException, EntityException{

		String[] groupNameArr = groupNames.split(COMMA_STRING);

		CSUMOperationType operationType = ICSUMActiveObjectService.CSUMOperationType.addUserToGroup;
		// Runs before any lookup, so an unauthorized caller changes nothing and only an
		// unauthorized audit entry is written.
		checkUserAuthorization(space, Arrays.asList(groupNameArr), operationType);

		List<String> unSuccessfulUsers = new ArrayList<>();
		List<String> unSuccessfulUserNames = new ArrayList<>();
		List<String> unSuccessfulUserReasons = new ArrayList<>();
		List<JSONAddUserResultBean> groupResults = new ArrayList<>();
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

		try {
			List<Group> groups = new ArrayList<>();
			for(String groupName : groupNameArr) {
				// getGroup can return null for an unknown name; such entries stay in the list and
				// are skipped in the loop below.
				groups.add(fGroupManager.getGroup(groupName));
			}

			OperationResult<ConfluenceUser> userValidationResult = fSpaceGroupUtil.validateCSVUsers(space, userNames, importViaGroups.split(COMMA_STRING));
			
			// Counts valid and invalid CSV users together, and every group's bean gets the same
			// value; e.g. 3 valid users and 1 invalid one give 4.
			int totalUsers = userValidationResult.successes.size() + userValidationResult.failures.size();
			
			String autoJoinGroupsStr = fCacheManager.getCachedConfig().getAutoJoinGroups();
			if (autoJoinGroupsStr != null && !autoJoinGroupsStr.isEmpty()) {
				// Auto-join groups come from the cached configuration and are appended after the
				// authorization check, which only saw the requested group names.
				String[] autoJoinGroupArr = autoJoinGroupsStr.split(COMMA_STRING);

				// add any missing auto join groups to the group list.
				// this is so that they will be treated as regular groups
				for (String groupName : autoJoinGroupArr) {
					Group autoGroup = fGroupManager.getGroup(groupName);
					if (autoGroup != null) {
						if (!groups.contains(autoGroup)) {
							groups.add(autoGroup);
						}
					}
				}
			}

			for (Group aGroup : groups) {
				if (aGroup != null) {
					//collect the result for each group
					int successfulUsersCounter = 0;
					// The three lists are shared across groups, so they are cleared for each
					// group; toArray below copies them into new arrays, so clearing does not
					// change beans already built.
					unSuccessfulUsers.clear();
					unSuccessfulUserNames.clear();
					unSuccessfulUserReasons.clear();
					// Only validated users are applied; invalid ones show up only in totalUsers.
					for (ConfluenceUser aUser : userValidationResult.successes) {
						Objects.requireNonNull(aUser);
						Objects.requireNonNull(aGroup);

						String userKey = aUser.getKey().getStringValue();
						String userName = aUser.getName();

						// Only users who are not yet members are added, counted and audited;
						// existing members are reported with the membership reason and no audit
						// entry.
						if (! fGroupManager.hasMembership(aGroup, aUser) ) {
							fGroupManager.addMembership(aGroup, aUser);
							fICActiveObjectService.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addUserToGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.success, space, aGroup.getName(),
									userKey, currentUser.getName(), null, null, null);
							successfulUsersCounter ++;
						}
						else {
							unSuccessfulUsers.add(userKey);
							unSuccessfulUserNames.add(userName);
							unSuccessfulUserReasons.add(MEMBERSHIP_REASON);
						}
					}
					JSONAddUserResultBean groupData = new JSONAddUserResultBean(aGroup.getName(), successfulUsersCounter, unSuccessfulUsers.toArray(new String[0]), unSuccessfulUserNames.toArray(new String[0]), unSuccessfulUserReasons.toArray(new String[0]), totalUsers);
					groupResults.add(groupData);
				}
			}
		}
		catch (EntityException e) {
			// Audits the failure without group or user and rethrows the exception; memberships
			// added before the failure stay in place.
			fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.addUserToGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error, space, null, null, currentUser.getName(), e.getLocalizedMessage(), null, null);
			LOG.error("Exception during addition of space group members", e);
			throw e;
		}
		return groupResults.toArray(new JSONAddUserResultBean[0]);
	}

	@Override
	public List<String> removeUsersSpaceDlgGroups(String dlgGroups, String userNames, String membershipGroups, String spaceKey) throws RemoveAllUsersException, EntityException, AuthorizationException {

		List<String> groups = Arrays.asList(dlgGroups.split(COMMA_STRING));
		CSUMOperationType operationType = ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup;

		// The space is looked up again by key at each use below; authorization runs before any
		// user or group lookup.
		checkUserAuthorization(fSpaceManager.getSpace(spaceKey), groups, operationType);
		
		// Get all the users that we need to remove
		Set<ConfluenceUser> userList = new HashSet<>();

		// Individual users
		if ( userNames != null && !userNames.isEmpty() ) {
			String[] users = userNames.split(COMMA_STRING);
			for(String userName : users) {
				ConfluenceUser namedUser = fUserAccessor.getUserByName(userName);
				if ( namedUser != null ) {
					// Unknown user names are dropped without error; the Set keeps a user only once
					// even when named and also reached through a group.
					userList.add(namedUser);
				}
			}			
		}

		// Plus all the users in any membership groups
		if ( membershipGroups != null && !membershipGroups.isEmpty() ) {
			String[] membershipGroupArr = membershipGroups.split(COMMA_STRING);
			for(String groupName : membershipGroupArr) {
				// Taking members from a target group that is also a system group would empty it,
				// so this case is refused before any removal.
				if (groups.contains(groupName) && isSystemGroup(groupName)) {
					// Removing the members of a system group from that same group would empty it
					String msg = "Trying to remove members of " + groupName + " by removing members with membership of " + groupName;
					fICActiveObjectService.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error,fSpaceManager.getSpace(spaceKey), groupName, null,  AuthenticatedUserThreadLocal.getUsername(), msg, null, null);
					LOG.error(msg);
					throw new RemoveAllUsersException(fI18n.getText("csum.error.remove.last.user"));
				}
				Group group = fGroupManager.getGroup(groupName);
				if ( group != null ) {
					for ( ConfluenceUser userObject : fUserAccessor.getMembers(group) ){
						userList.add(userObject);
					}
				}	
			}
		}
        
		// Joins the collected names into one comma-separated string, the format isRemovingLastUser
		// splits again; when no user was found the last-user check is skipped.
		String usersToStr = userList.stream().map(Entity::getName).collect(Collectors.joining(COMMA_STRING));
		
		if ( !usersToStr.isEmpty() &&  isRemovingLastUser(dlgGroups, usersToStr, spaceKey) ) {
			throw new RemoveAllUsersException(fI18n.getText("csum.error.remove.last.user"));
		}

		// Remove all the users from the groups
		Space space = fSpaceManager.getSpace(spaceKey);
		List<Group> groupList = new ArrayList<>();
		for(String groupName : groups) {
			groupList.add(fGroupManager.getGroup(groupName));
		}
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		List<String> failedToRemove = new ArrayList<>();

		for (Group groupObj : groupList) {
			// Every name in dlgGroups is expected to resolve to a group here, since the name is
			// read without a null check.
			String groupName = groupObj.getName();
			for (ConfluenceUser userObj : userList) {
				if ( fGroupManager.hasMembership(groupObj,userObj) ) {
					fGroupManager.removeMembership(groupObj, userObj);
					String msg = "User removed from group: " + groupName;
					fICActiveObjectService.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.success, space, groupName,  userObj.getKey().getStringValue(), currentUser.getName(), msg, null, null);
					LOG.debug(msg);
				}
				else {
					failedToRemove.add(userObj.getName());
				}
				
			}
		}
		return failedToRemove;
	}

	/**
	 * True when the group holds either global permission constant, i.e. it grants use or
	 * administration of Confluence.
	 */
	private boolean isSystemGroup(String groupName) throws EntityException {

		boolean matched = false;

		Group aGroup = fGroupManager.getGroup(groupName);

		if (fPermissionUtil.hasPermission(aGroup, USE_CONFLUENCE) || fPermissionUtil.hasPermission(aGroup, ADMINISTRATE_CONFLUENCE)) {
			matched = true;
		}

		return matched;
	}

	/**
	 * Returns true as soon as one distinct target group that is a system group would lose all of
	 * its active members. It audits and logs that group and stops there; otherwise it returns
	 * false.
	 */
	private boolean isRemovingLastUser(String dlgGroups, String userNames, String spaceKey)
			throws EntityException {

		boolean removingAllUsers = false;
		
		List<ConfluenceUser> activeUsers = new ArrayList<>();
		List<ConfluenceUser> disabledUsers = new ArrayList<>();
		Set<Group> allGroupsSet = new HashSet<>();
		
		String[] dlgGroupArr = dlgGroups.split(COMMA_STRING);
		
		// If we have nothing to remove, just return now
		if ( userNames != null ) {

			// Matching below is by exact name, so userNames must use the same spelling as the
			// names GroupManager reports.
			List<String> userNamesList = Arrays.asList(userNames.split(COMMA_STRING));
			
			// Retrieve all the groups we need to remove the users from
			for ( String groupName : dlgGroupArr) {
				// The set removes duplicate group names, so each group is checked once.
				allGroupsSet.add(fGroupManager.getGroup(groupName));
			}

			// removingAllUsers is overwritten for each system group, and the break keeps a true
			// result from being overwritten by a later group.
			for ( Group currentGroup : allGroupsSet ) {
				
				disabledUsers.clear();
				activeUsers.clear();

				if ( fPermissionUtil.hasPermission(currentGroup, USE_CONFLUENCE) || fPermissionUtil.hasPermission(currentGroup, ADMINISTRATE_CONFLUENCE) ) {

					for( String userName : userNamesList ){
						ConfluenceUser user = fUserAccessor.getUserByName(userName);
						if ( fUserAccessor.isDeactivated(user) )
							disabledUsers.add(user);
						else
							activeUsers.add(user);
					}
					// The decision rests on the group's own member names, compared with the names
					// being removed.
					removingAllUsers = isRemovingAllUsers(userNamesList, activeUsers, disabledUsers, currentGroup);
					if ( removingAllUsers ) {
						String msg = "Trying to remove all members from a system group: " + currentGroup;
						fICActiveObjectService.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeUserFromGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.error,fSpaceManager.getSpace(spaceKey), currentGroup.getName(), null,  AuthenticatedUserThreadLocal.getUsername(), msg, null, null);
						LOG.error(msg);
						break;
					}
				}
			}
		}	
		return removingAllUsers;
	}

	/**
	 * Fetches the group's member names and decides with isRemovingAllActiveUsers; the two user
	 * lists passed in are not read here.
	 */
	private boolean isRemovingAllUsers(List<String> userNamesList,
			List<ConfluenceUser> users,
			List<ConfluenceUser> disabledUsers,
			Group group) {

		List<String> members = fUserAccessor.getMemberNamesAsList( group ) ;

		return	isRemovingAllActiveUsers(userNamesList, members);
	}

	/**
	 * Fails when the user lacks authorization for the space or any group is missing from their
	 * delegated groups. The refusal is audited as unauthorized, logged, and thrown with the
	 * localized "notpermitted" text.
	 */
	private void checkUserAuthorization(Space space, List<String> groups, CSUMOperationType operationType) throws AuthorizationException {
		

		if (!fPermissionUtil.isAuthorized(space) || isNotDelegatedForAllGroups(groups)) {
			String msg = "UNAUTHORIZED access attempt by user: " + AuthenticatedUserThreadLocal.getUsername();
			fICActiveObjectService.createAuditEntity(operationType, ICSUMActiveObjectService.CSUMAuditEventOutcome.unauthorized, space, null, null, AuthenticatedUserThreadLocal.getUsername(), msg, null, null);
			LOG.error(msg);
			throw new AuthorizationException( fI18n.getText( "notpermitted" ) );
		}
	}

	/**
	 * True when every active member is among the names being removed. Example: members a, b and c
	 * with c deactivated, removing a and b, leaves active [a, b], which is all contained, so true.
	 * A group with no active members always gives true, because containsAll of an empty list is
	 * true.
	 */
	private boolean isRemovingAllActiveUsers(List<String> userNamesList, List<String> allUserNames) {
		
		List<String> activeUsers = new ArrayList<>();
		
		for ( String userName : allUserNames ) {
			if ( !fUserAccessor.isDeactivated( userName ))
				activeUsers.add(userName);
		}
		
		return userNamesList.containsAll(activeUsers);
	}

	/**
	 * Each cached value is an XML string converted back to a bean to read its group name. If
	 * conversion fails, entries from the bad one onward are not collected, so groups named there
	 * count as not delegated. Duplicate requested names pass as long as the name is delegated.
	 */
	private boolean isNotDelegatedForAllGroups(@Nonnull List<String> groupNames) {
		List<String> delegatedGroups = new ArrayList<>();
		try {
			for (String s: getDlgGroupsForUser(AuthenticatedUserThreadLocal.get())) {
				CSUMCachedDlgGroup csumDlgGroupCacheEntry = DlgEntryXmlStrConv.stringToBean(s);
				String groupName = csumDlgGroupCacheEntry.getGroupName();
				delegatedGroups.add(groupName);
			}
		} catch (JAXBException e) {
			LOG.error("Exception during delegated group cache value conversion", e);
		}

		return !delegatedGroups.containsAll(groupNames);
	}

	@Nonnull
	private List<String> getDlgGroupsForUser(ConfluenceUser remoteUser) {
		// Wraps the cached array in a fixed-size list for the current user; the second argument is
		// passed as null.
		return Arrays.asList(fCacheManager.getDlgGroupsForUser(remoteUser, null));
	}
}
