/*
 * Copies space groups, and optionally their members, from one Confluence space to another for the
 * logged-in user, and reports counts and failures in a JSONCloneGroupsResult. cloneGroupsAndUsers
 * first requires Administer permission on both spaces. It then has SpaceGroupUtil validate the
 * requested names against the source space and clone each valid group into the target space. When
 * users are cloned, it validates each group's members before adding them one at a time. Failures
 * are collected in maps keyed by group or user name, and the last caught exception is wrapped in
 * an ExceptionBean.
 */
package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.rpc.NotPermittedException;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.rest.beans.ExceptionBean;
import com.jalvevik.confluence.csum.rest.beans.JSONCloneGroupsResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloneSpaceGroupUtil {
	private static final Logger LOG = LoggerFactory.getLogger(CloneSpaceGroupUtil.class);
	private static final String COMMA = ",";
	
	// Reason recorded for failed group and user clones.
	private static final String INVALID_REASON = "invalid";

	private final SpaceManager fSpaceManager;
	private final PermissionManager fPermissionManager;
	private final GroupManager   fGroupManager;
	private final UserAccessor fUserAccessor;
	private final SpaceGroupUtil fSpaceGroupUtil;
	private final PluginAccessor fPluginAccessor;
	
	 ICSUMActiveObjectService fAos;

	@Autowired

	public CloneSpaceGroupUtil(SpaceGroupUtil spaceGroupUtil, @ComponentImport SpaceManager spaceManager, @ComponentImport GroupManager groupMgr, ICSUMActiveObjectService aos,
			               @ComponentImport UserAccessor userAccessor, @ComponentImport PermissionManager permissionManager,
			               @ComponentImport PluginAccessor pluginAccessor) {
		this.fSpaceGroupUtil = spaceGroupUtil;
		this.fSpaceManager = spaceManager;
		this.fGroupManager = groupMgr;
		this.fAos =	aos;
		this.fUserAccessor = userAccessor;
		this.fPermissionManager = permissionManager;
		this.fPluginAccessor = pluginAccessor;
	}

	
	/**
	 * groupsToCloneCsv is split on bare commas and must not be null. Every returned result carries
	 * the counts reached so far. failedGroupClones is null when the permission check fails or when
	 * validateSpaceGroups throws.
	 */
	public JSONCloneGroupsResult cloneGroupsAndUsers(String currentSpaceKey, String cloneFromSpaceKey, String groupsToCloneCsv,
			boolean cloneUsers) {
		    int successfulGroupClones = 0;
			int successfulUserClones = 0;
			ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get(); 
			Space cloneFromSpace = fSpaceManager.getSpace(cloneFromSpaceKey);
			Space cloneToSpace = fSpaceManager.getSpace(currentSpaceKey);
			Map<String, String> failedUserClones = new HashMap<>();
			ExceptionBean exceptionBean = null;
		    //Initial checks
	        if (fPermissionManager.hasPermission(currentUser, Permission.ADMINISTER, cloneFromSpace) 
	        	&& fPermissionManager.hasPermission(currentUser, Permission.ADMINISTER, cloneToSpace)) {
	        	Map<String, String> failedGroupClones=null;
	        	try {
					// Validation separates the names into groups valid for the source space and a
					// failure map. That map becomes the group failure record that later steps add
					// to.
					SpaceGroupUtil.OperationResult<Group> validateGroupsResult = fSpaceGroupUtil.validateSpaceGroups(cloneFromSpace, groupsToCloneCsv.split(COMMA));
					List<Group> validGroups = validateGroupsResult.successes;
					failedGroupClones = validateGroupsResult.failures;
					// With no valid group, nothing is cloned and the result carries a
					// NotPermittedException.
					if (validGroups.isEmpty()) {
						NotPermittedException e = new NotPermittedException("User: " + currentUser.getName() + " is not authorized to manage space(s): " + currentSpaceKey + ", " + cloneFromSpaceKey);
						exceptionBean = new ExceptionBean(e, fPluginAccessor);
						return new JSONCloneGroupsResult(successfulGroupClones, failedGroupClones, successfulUserClones, failedUserClones, exceptionBean);
					}
					
					for (Group validGroup : validGroups) {
						
						//Clone to space group.
					    try {
							Group cloned = fSpaceGroupUtil.cloneGroupToNewSpace(cloneFromSpace, cloneToSpace, validGroup.getName());
							// Only a non-null clone is counted and given members.
							if(cloned != null) {
								successfulGroupClones++;
								if (cloneUsers) {
									List<String> userNames = fUserAccessor.getMemberNamesAsList(validGroup);
									// Joins member names back into one CSV so they pass through
									// the same user validation as typed input, and adds its
									// failures to the user failure map.
									SpaceGroupUtil.OperationResult<ConfluenceUser> userValidationResult = fSpaceGroupUtil.validateCSVUsers(cloneFromSpace, String.join(",", userNames), new String[0]);
									List<ConfluenceUser> validUsers = userValidationResult.successes;
									Map<String, String> failures = userValidationResult.failures;
									failedUserClones.putAll(failures);
									// Each membership is added separately, so a failing user is
									// recorded with INVALID_REASON while the rest are still tried.
									for (User validUser : validUsers) {
										try {
											fGroupManager.addMembership(cloned, validUser);
											successfulUserClones++;
										} catch (EntityException e) {
											LOG.error("EntityException cloning user: " + validUser.getName(), e);
											failedUserClones.put(validUser.getName(), INVALID_REASON);
										} 
									}
							    }
							} 
					 	
				 	} catch (DuplicateException e) {
						// A duplicate marks the group invalid. When users were requested, every
						// source member is also listed as failed, since none of them were added.
						failedGroupClones.put(validGroup.getName(), INVALID_REASON);
				 		if(cloneUsers) {
				 			Pager<String> nonAttemptedUsers= fGroupManager.getMemberNames(validGroup);
				 		    for (String nonAttemptedUser: nonAttemptedUsers) {
				 		    	failedUserClones.put(nonAttemptedUser, INVALID_REASON);
				 		    }
			 		    }				 		
				} catch (GroupActionNotPermittedException|SpaceGroupPatternMismatchException e) {
					// These exceptions do not stop the loop. The bean is replaced on each one, so
					// only the last such error reaches the result.
					exceptionBean = new ExceptionBean(e, fPluginAccessor);
				}
			  }
			} catch (EntityException e) {
				// An EntityException or AuthorizationException thrown by validation or inside the
				// loop ends all remaining cloning, but the counts reached so far are kept.
				exceptionBean = new ExceptionBean(e, fPluginAccessor);
			} catch (AuthorizationException e) {
				LOG.error("Current user: " + currentUser.getName() + " does not have permission to Administer space(s):" 
												+ currentSpaceKey + ", " + cloneFromSpaceKey );
				exceptionBean = new ExceptionBean(e, fPluginAccessor);
			}
	        	return new JSONCloneGroupsResult(successfulGroupClones, failedGroupClones, successfulUserClones, failedUserClones, exceptionBean);
	        }
            // Reached only when the user lacks Administer on either space. No group is read and
            // both counts stay zero.
            GroupActionNotPermittedException e = new GroupActionNotPermittedException("Current user: " + currentUser.getName() + " does not have permission to Administer space(s):" 
								+ currentSpaceKey + ", " + cloneFromSpaceKey );
            exceptionBean = new ExceptionBean(e, fPluginAccessor);
            return new JSONCloneGroupsResult(successfulGroupClones, null, successfulUserClones, failedUserClones, exceptionBean);
	  }
	
	
}
