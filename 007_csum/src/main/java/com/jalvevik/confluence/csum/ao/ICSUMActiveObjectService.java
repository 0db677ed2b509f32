package com.jalvevik.confluence.csum.ao;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.api.beans.DlgGroupBean;
import com.jalvevik.confluence.csum.ldap.LdapItemBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigGeneralBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigGroupBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigUserBean;
import com.jalvevik.confluence.csum.service.cache.ICachedConfig;
import com.jalvevik.confluence.csum.task.TaskType;

import java.io.IOException;
import java.time.LocalDateTime;

import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * This is a lightweight Active Objects wrapper used to simplify the management of relevant ent objects
 */
public interface ICSUMActiveObjectService {
	
	/* AUDITS */
	
	public enum CSUMOperationType {
		/**
		 * Kinds of operation recorded through createAuditEntity. The eventTypes filter of
		 * getAuditEventQuery takes query text, not these constants.
		 */
		systemConfigUpdated,
		createUser,
		createGroup,
		createRemoteGroup,
		removeGroup,
		removeRemoteGroup,
		addUserToGroup,
		addUserToRemoteGroup,
		removeUserFromGroup,
		removeUserFromRemoteGroup,
		addDelegatedGroup,
		removeDelegatedGroup,
		authorizeUser,
		deauthorizeUser,
		authorizeGroup,
		deauthorizeGroup,
		deauthGroupBySystem,
		deauthUserBySystem,
		removeDlgGroupBySys,
		removedFromBlocklistedGroups,
		removedFromFilter,
		groupDeletedExternally,
		cloneGroup,
		getUsersOrGroups,
		exportGroups
	}
	
	/**
	 * The result recorded with each audit event. Read back through an audit entity, the outcome is
	 * a string, which ITAuditingManagerImpl returns unchanged as the latest status of a space.
	 */
	public enum CSUMAuditEventOutcome {
		success,
		error,
		unauthorized,
		queued
	}

	/**
	 * This creates a new CSUMAuditEvent instance representing a particular event and its context.
	 * 
	 * @param eventType The CSUMOperationType object representing the event type that this should log.
	 * @param outcome The CSUMAuditEventOutcome object representing whether this event succeeded or failed.
	 * @param space A Space object representing the Space that this action targets, or null if it targets instance-level info. 
	 * @param actor The user who performed this action
	 * @param target The user who was targeted by the action; null if no target at all.
	 * @param groupName A group targeted by the action; null if no group at all.
	 * @param groupId A group's id targeted by the action; null if no group at all.
	 * @param groupType The type of group targeted by the action (human-readable); null if no group at all.
	 * @param details Any additional information about this event.
	 * @return CSUMAuditEntity The entity for this audit event.
	 */
	public CSUMAuditEntity createAuditEntity(CSUMOperationType eventType, CSUMAuditEventOutcome outcome, Space space, String actor, String target, String groupName, String groupId, String groupType, String details);
		
	public void deleteLatestAuditEntity(String key);
	
	/**
	 * Per-space form of deleteAllAuditEntities. daysToKeep counts days, in the same unit as
	 * DEFAULT_RETENTION_PERIOD.
	 */
	public int deleteAuditEntities(Space space, int daysToKeep);
	
	/**
	 * ITAuditingManagerImpl calls this with daysToKeep 0 for its delete-everything operation,
	 * relying on 0 to keep no history at all.
	 */
	public int deleteAllAuditEntities(int daysToKeep);
	
	/**
	 * Cleans-up when removing a space.
	 * 
	 * @param space
	 */
	public int deleteAllAuditEntitiesForSpace(Space space);
	
	/**
	 * Returns an array of audit entities for a space. 
	 * @param space
	 * @param limit the maximum number of results.
	 */
	public CSUMAuditEntity[] getAuditEvents(Space space, int limit);
	
	/**
	 * Retention in days. ITAuditingManagerImpl passes this to deleteAuditEntities when trimming a
	 * space's history, so changing it changes how much that path keeps.
	 */
	public static final int DEFAULT_RETENTION_PERIOD = 30;//days

	/**
	 * Returns a Query set up to retrieve data according to the provided filters. Useable in various contexts when passed into other getEntit* methods.
	 * 
	 * @param space The space to filter on
	 * @param eventTypes CQLesque query syntax for the event log type
	 * @param outcomes CQLesque query syntax for the event log outcome
	 * @param actor CQLesque query username of the actor involved in the log event
	 * @param target CQLesque query username of the target involved in the log event
	 * @param partialDetail String query for matching in the event details
	 */
	public Query getAuditEventQuery(Space space, String eventTypes, String outcomes, String actor, String target, String partialDetail);
	
	/**
	 * Returns the count of entities of the provided type that match the provided filter query.
	 * 
	 * @param entityType The class of entity of interest
	 * @param query The query used to filter down the result set.
	 */
	public int getCountForQuery(Class<? extends RawEntity<Integer>> entityType, Query query);
	
	/**
	 * Returns an array of entities for audit events matching the provided query.
	 * @param query The query used to filter down the result set.
	 * @return an array of audit entities matching the query.
	 */
	public CSUMAuditEntity[] getAuditEvents(Query query);
	
	/**
	 * ITAuditingManagerImpl takes element 0 as the most recent event of the space and reads a null
	 * result as no events, so callers rely on newest-first order.
	 */
	public CSUMAuditEntity[] getAuditEvents(Space space);	
	
	
	/* CONFIG */
	
	/**
	 * Retrieve the CSUMConfigEntity object
	 */
	public CSUMConfigEntity getConfig();

	/**
	 * Readers such as ITConfigManagerImpl.getConfiguration use this cached copy. Writers change
	 * the entity from getConfig, save it and then push it into the cache; without that last step,
	 * readers keep seeing the old values.
	 */
	public ICachedConfig getCachedConfig();
	
	/* BAD GROUPS */
	
	public CSUMBadGroupEntity createBadGroupEnt(String groupName, String reason);
	
	/**
	 * Deletes all bad group entities.
	 */
	public void deleteAllBadGroupEnts();	

	public void deleteBadGroupEnt(CSUMBadGroupEntity badGroup);
	
	/**
	 * Returns bad group entities, up to the provided limit.
	 */
	public CSUMBadGroupEntity[] getBadGroupEnts(int limit);
	
	public CSUMBadGroupEntity[] getAllBadGroupEnts();
	
	/**
	 * Returns the number of bad group entities.
	 */
	public int getBadGroupCount();
	
	/**
	 * Returns the status of the bad group tool.
	 */
	public CSUMBadGroupToolStatus getBadGroupToolStatus();

	/* TASKS */
	
	CSUMTaskEntity createTaskEntity(TaskType renamePageLabel, String space, String RenameFrom);
	
	/**
	 * There are two overloads, one taking an int id and one taking a String id.
	 */
	CSUMTaskEntity getTaskEntity(int id);
	
	CSUMTaskEntity getTaskEntity(String id);
	
	/* LDAP CONFIG */

	/**
	 * Creates a new CSUMLdapConfigEntity.
	 */
	CSUMLdapConfigEntity createLdapConfig();
	
	/**
	 * Getter for retrieved CSUMLdapConfigEntity objects. Recommended method for retrieving all Ldap configs.
	 * @return An array of the saved Ldap Config objects.
	 */
	CSUMLdapConfigEntity[] getLdapConfigs();
	
	/**
	 * Updates the LDAP config with the provided id from a provided LdapItemBean.
	 * @param id
	 * @param ldapItem
	 */
	public void updateLdapConfig(int id, LdapItemBean ldapItem);
	
	CSUMLdapConfigEntity getLdapConfigById(int id);
	
	public void delete(CSUMLdapConfigEntity config);
	
	/**
	 * Utility method for getting a DTO version of a CSUMLdapConfigEntity.
	 * @param config
	 */
	public LdapDetailsDTO getLdapDto(CSUMLdapConfigEntity config);
	
	/**
	 * Utility function for creating a new Ldap config set from a provided LdapItemBean.
	 * @param ldapItem
	 */
	public CSUMLdapConfigEntity createLdapConfig(LdapItemBean ldapItem);
	
	public CSUMLdapConfigEntity copyLdapConfig(int id);
	
	/* DELEGATED GROUPS */
	
	/**
	 * Constructor for creating a new CSUMDelegatedGroupEntity with the provided name.
	 * @param groupName
	 */
	public CSUMDelegatedGroupEntity createDelegatedGroup(String groupName);

	/**
	 * Getter for retrieving a single CSUMDelegatedGroupEntity objects by the database's internal ID, if known. Recommended method for retrieving groups by ID.
	 * @param id The IDs of the specific config entity to retrieve.
	 * @return The requested DelegatedGroup object or null if that ID is not found.
	 */
	public CSUMDelegatedGroupEntity getDelegatedGroup(int id);	
	
	/**
	 * Getter for retrieving a single CSUMDelegatedGroupEntities objects using the provided Group Name. 
	 * This is not the ideal method to use for enforcing security because it is possible for there to be multiple distinct (but essentially identical names) in use.
	 * @param groupName The names of the specific config entries to retrieve
	 * @return The requested Group object or null if that name is not found.
	 * @throws DuplicateException if two or more results are found using the provided name.
	 */
	public CSUMDelegatedGroupEntity getDelegatedGroup(String groupName) throws DuplicateException;
	
	/**
	 * Detects if a specific group was previously registered in the CSUM as a delegated group.
	 * 
	 * @param groupName The name of the group to check.
	 * @return the database ID for this group, or 0 if it's not been registered with CSUM as a delegated group.
	 */
	public int getDlgGroupId(String groupName);
	
	public CSUMDelegatedGroupEntity[] getDelegatedGroups();	
	
	/**
	 * Removes a delegated group from CSUM's collection of external groups managed by the Plugin. 
	 * @param dlgGroup The delegated group being removed.
	 * @param actingUser The user who is responsible for this action.
	 * @param reason The reason text that will cause this status change, ideally taken from the drop down list of options
	 */
	public boolean deleteDelegatedGroup(CSUMDelegatedGroupEntity dlgGroup, ConfluenceUser actingUser, String reason);
	
	/**
	 * Queries to see if the provided groupName exists and is a delegated group.
	 * 
	 * @param groupName
	 * @throws DuplicateException 
	 */
	public boolean isDlgGroup(String groupName) throws DuplicateException;
	
	/** 
	 * CSUMDlgGrpAuthUsrEntity creates a user who is auth'd to manage a given Dlg Group.
	 * @param dlgGroup
	 * @param userKey
	 */
	public CSUMDlgGrpAuthUsrEntity createDlgGrpAuthUser(DlgGroupBean dlgGroup, String userKey);
	
	/** 
	 * Removes a CSUMDlgGrpAuthUser object
	 * @param authUser
	 */
	public void deleteDlgGrpAuthUser(CSUMDlgGrpAuthUsrEntity authUser);

	/**
	 * Declares DuplicateException like getDelegatedGroup(String), so callers must catch it or pass
	 * it on.
	 */
	CSUMDlgGrpAuthUsrEntity getDlgGrpAuthUserByKeyAndGroupId(UserKey userKey, int dlgGroupId) throws DuplicateException;

	/**
	 * Its results are removed one at a time through delete(CSUMDlgGrpAuthUsrEntity) below. No
	 * array form of delete exists for this type.
	 */
	CSUMDlgGrpAuthUsrEntity[] getDupAuthUsersByKey(String userKey);

	public void delete(CSUMDlgGrpAuthUsrEntity dup);	
	
	/** 
	 * Create a CSUMDlgGrpAuthGrpEntity entity which represents a single 
	 * Confluence group authorized to manage the specified Dlg Group membership. 
	 * @param dlgGroupName
	 * @param groupIdToBeAuthed
	 */
	public CSUMDlgGrpAuthGrpEntity createDlgGrpAuthGrp(String dlgGroupName, int groupIdToBeAuthed);

	/** 
	 * Removes the specified Authorized Group entity.
	 * @param authGroup
	 */
	public void deleteDlgGrpAuthGrp(CSUMDlgGrpAuthGrpEntity authGroup);

	/** 
	 * Looks for any authorized group entities of the provided delegated group.
	 * @param dlgGroupName
	 */
	public CSUMDlgGrpAuthGrpEntity[] getDlgGrpAuthGrps(String dlgGroupName);
	
	/**
	 * Unlike getDlgGrpAuthGrps, this narrows by the authorized group id as well as the delegated
	 * group name. It still returns an array and can throw DuplicateException.
	 */
	CSUMDlgGrpAuthGrpEntity[] getDlgGrpAuthGrp(String dlgGroupName,	int groupIdToBeAuthed) throws DuplicateException;

	public void deleteAuthorizedGroup(String override);

	/**
	 * Wrapper method that can be used by most other classes in order to quickly retrieve an array of all delegated groups which the specific user is authorized to manage.
	 * 
	 * @param actingUser
	 */
	public CSUMDelegatedGroupEntity[] getDelegatedGroupsForUser(ConfluenceUser actingUser) throws EntityException;

	public CSUMDlgGrpAuthUsrEntity[] getAllAuthUsers();

	public CSUMDlgGrpAuthGrpEntity[] getAllAuthGroups();
	
	/**
	 * The Class parameter admits only CSUMTaskEntity.class, so this can act on task entities
	 * alone.
	 */
	public void flush(Class<CSUMTaskEntity> claz, int id);
	
	public CSUMTaskEntity[] queryRenameTaskForGroup(String oldName, String newName, String user);

	CSUMTaskEntity[] getTaskEntitiesForSpace(String spaceKey);

	CSUMTaskEntity[] getTaskEntitiesForUser(String username);

	/**
	 * The delete overloads are chosen by static argument type. This single-task form declares
	 * IOException, while the array form below does not.
	 */
	void delete(CSUMTaskEntity task) throws IOException;
	
	void delete(CSUMTaskEntity[] task);

	/**
	 * ITAuditingManagerImpl wraps each of these two calls in its own transaction.
	 */
	void createAuditEntityForSpace(Space currentSpace);

	void createOldAuditEntityForSpace(Space currentSpace);

	/**
	 * LocalDateTime holds no zone or offset, so the cutoff means whatever zone the caller used to
	 * build it.
	 */
	void deleteTasksSubmittedBefore(LocalDateTime twentyFourHoursFromNow);

	/**
	 * Updates the config with only the specified settings solely from AdminConfigGroupBean passed through
	 * @param adminSettings
	 */
	public void updateConfigGroup(AdminConfigGroupBean adminSettings);

	/**
	 * Updates the config with only the specified settings solely from AdminConfigUserBean passed through
	 * @param adminSettings
	 */
	public void updateConfigUser(AdminConfigUserBean adminSettings);

	/**
	 * Updates the config with only the specified settings solely from AdminConfigGeneralBean passed through
	 * @param adminSettings
	 */
	public void updateConfigGeneral(AdminConfigGeneralBean adminSettings);

}
