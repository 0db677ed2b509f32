/*
 * Declares the persistence operations the plugin's services call for its Active Objects entities:
 * audit events, the single configuration record, bad groups, background tasks, LDAP settings,
 * delegated groups, and the users and groups authorised on them. The callers shown here wrap each
 * call in TransactionTemplate.execute, so implementations run inside a transaction the caller
 * opens. Audit searches take two steps. getAuditEventQuery builds a Query from the filter strings,
 * and that Query then goes to getCountForQuery for a total or to getAuditEvents(Query) for the
 * rows.
 */
package com.jalvevik.confluence.csum.ao;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.api.beans.DlgGroupBean;
import com.jalvevik.confluence.csum.ldap.LdapItemBean;
import com.jalvevik.confluence.csum.service.cache.ICachedConfig;
import com.jalvevik.confluence.csum.task.TaskType;

import java.io.IOException;
import java.time.LocalDateTime;

import net.java.ao.Query;
import net.java.ao.RawEntity;

public interface ICSUMActiveObjectService {

	/**
	 * ITAuditingManagerImpl passes this as periodDays to deleteAuditEntities when it trims a
	 * space's audit history, so changing it changes the period every such call uses.
	 */
	static public final int DEFAULT_RETENTION_PERIOD = 30;
	
	/*
	 * Audit Entity methods
	 */
	public CSUMAuditEntity createAuditEntity(CSUMOperationType operationInt, CSUMAuditEventOutcome outcomeInt, Space space,
			String userName, String targetUserName, String targetGroupName, String targetSpaceName, String details, String outcomeDetails);
	public void deleteLatestAuditEntity(String targetUserName);
	public int deleteAuditEntities(Space space, int periodDays);
	/**
	 * ITAuditingManagerImpl.deleteAllAuditEntities calls this with a period of 0 and ignores the
	 * returned count.
	 */
	public int deleteAllAuditEntities(int periodDays);
	public int deleteAllAuditEntitiesForSpace(Space space);
	public CSUMAuditEntity[] getAuditEvents(Space space, int limit);
	public Query getAuditEventQuery(Space space, String user, String group, String operation, 
								String outcome, String search);
	/**
	 * The entity class is passed separately because a Query alone does not name the table to count
	 * in; the bound limits it to entities with Integer keys.
	 */
	public int getCountForQuery(Class<? extends RawEntity<Integer>> type, Query query);
	public CSUMAuditEntity[] getAuditEvents(Query searchQuery);
	public CSUMAuditEntity[] getAuditEvents(Space space);

	/*
	 * Configuration methods
	 */
	public CSUMConfigEntity getConfig();
	public ICachedConfig getCachedConfig();
	
	/*
	 * Bad group methods
	 */
	public CSUMBadGroupEntity createBadGroupEnt(String groupName, String csmKey);
	public void deleteAllBadGroupEnts();
	public void deleteBadGroupEnt(CSUMBadGroupEntity entToDelete);
	public CSUMBadGroupEntity[] getBadGroupEnts(int limit);
	public CSUMBadGroupEntity[] getAllBadGroupEnts();
	public int getBadGroupCount();
	public CSUMBadGroupToolStatus getBadGroupToolStatus();
	
	/*
	 * Task methods
	 */
	public CSUMTaskEntity createTaskEntity(TaskType type, String filename, String initiatingUser);
	public CSUMTaskEntity getTaskEntity(String filename);
	public CSUMTaskEntity getTaskEntity(int id);
	public CSUMTaskEntity[] getTaskEntitiesForSpace(String spaceKey);
	public CSUMTaskEntity[] getTaskEntitiesForUser(String userKey);
	/**
	 * Of the delete overloads, only the single-task one declares IOException, so a caller deleting
	 * one task must handle it; the array overload and the others declare none.
	 */
	public void delete(CSUMTaskEntity csumTaskEntity) throws IOException;
	public void delete(CSUMTaskEntity[] csumTaskEntity);
	public void deleteTasksSubmittedBefore(LocalDateTime expireDate);
	
	/*
	 * LDAP configuration methods
	 */
	public CSUMLdapConfigEntity createLdapConfig();
	public CSUMLdapConfigEntity[] getLdapConfigs();
	public void updateLdapConfig(int id, LdapItemBean row);
	public CSUMLdapConfigEntity getLdapConfigById(int id);
	public void delete(CSUMLdapConfigEntity ent);
	public LdapDetailsDTO getLdapDto(CSUMLdapConfigEntity ldapConfigEnt);
	public CSUMLdapConfigEntity createLdapConfig(LdapItemBean data);
	public CSUMLdapConfigEntity copyLdapConfig(int id);
	
	
	/*
	 * Group Delegation methods
	 */
	public CSUMDelegatedGroupEntity createDelegatedGroup(String groupName);
	public CSUMDelegatedGroupEntity getDelegatedGroup(int id);
	/**
	 * Declares DuplicateException, which callers must catch or propagate, as do isDlgGroup,
	 * getDlgGrpAuthUserByKeyAndGroupId and getDlgGrpAuthGrp.
	 */
	public CSUMDelegatedGroupEntity getDelegatedGroup(String groupName) throws DuplicateException;
	public int getDlgGroupId(String groupName);
	public CSUMDelegatedGroupEntity[] getDelegatedGroups();
	
	public boolean deleteDelegatedGroup(CSUMDelegatedGroupEntity ent, ConfluenceUser user, String reason);
	public boolean isDlgGroup(String groupName) throws DuplicateException;
	
	/*
	 * Authorised User methods
	 */
	public CSUMDlgGrpAuthUsrEntity createDlgGrpAuthUser(DlgGroupBean row, String userKey);
	public void deleteDlgGrpAuthUser(CSUMDlgGrpAuthUsrEntity ent);
	public CSUMDlgGrpAuthUsrEntity getDlgGrpAuthUserByKeyAndGroupId(UserKey userKey, int groupId) throws DuplicateException;
	public CSUMDlgGrpAuthUsrEntity[] getDupAuthUsersByKey(String userKey);
	public void delete(CSUMDlgGrpAuthUsrEntity dupUser);

	/*
	 * Authorized group methods
	 */
	public CSUMDlgGrpAuthGrpEntity createDlgGrpAuthGrp(String groupName, int groupId);
	public void deleteDlgGrpAuthGrp(CSUMDlgGrpAuthGrpEntity ent);
	public CSUMDlgGrpAuthGrpEntity[] getDlgGrpAuthGrps(String groupName);
	public CSUMDlgGrpAuthGrpEntity[] getDlgGrpAuthGrp(String groupName, int groupId) throws DuplicateException;
	public void deleteAuthorizedGroup(String groupName);
	
	
	public CSUMDelegatedGroupEntity[] getDelegatedGroupsForUser(ConfluenceUser user) throws EntityException;

	public CSUMDlgGrpAuthUsrEntity[] getAllAuthUsers();
	public CSUMDlgGrpAuthGrpEntity[] getAllAuthGroups();
	public CSUMTaskEntity[] queryRenameTaskForGroup(String initiatingUser, String originalGroupName, String newGroupName);
	/**
	 * The signature accepts only CSUMTaskEntity as the class, together with a row limit.
	 */
	public void flush(Class<CSUMTaskEntity> entityClass, int limit);
	
	public void createAuditEntityForSpace(Space space);
	public void createOldAuditEntityForSpace(Space space);
	
	/**
	 * Operation kinds recorded in audit events. createAuditEntity takes one of these together with
	 * a CSUMAuditEventOutcome, and most group operations have a matching remote-group constant.
	 */
	public enum CSUMOperationType
	{
		systemConfigUpdated,
		createUser, createGroup, createRemoteGroup,
		removeGroup, removeRemoteGroup,
		addUserToGroup, addUserToRemoteGroup,
		removeUserFromGroup, removeUserFromRemoteGroup,
		addDelegatedGroup, removeDelegatedGroup,
		authorizeUser, deauthorizeUser,
		authorizeGroup, deauthorizeGroup,
		deauthGroupBySystem,
		deauthUserBySystem,
		removeDlgGroupBySys,
		removedFromBlocklistedGroups,
		removedFromFilter,
		groupDeletedExternally,
		
		importGroup,
		getUsersOrGroups
	}
	public enum CSUMAuditEventOutcome{success, error, unauthorized, queued}
}
