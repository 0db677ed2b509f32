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
import com.jalvevik.confluence.csum.service.CSUMEncryptionException;
import com.jalvevik.confluence.csum.task.TaskType;

import java.io.IOException;
import java.time.LocalDateTime;

import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * An interface for the Active Object service class which provides data access
 * methods to get and put data from CSUM.
 * <p>
 * A few methods are provided for testing purposes.
 *
 */
public interface ICSUMActiveObjectService {

	/**
	 * Interface fields are implicitly public, static and final, so every implementer and caller
	 * shares this one value. The retention parameters of deleteAuditEntities,
	 * deleteAllAuditEntities and getAuditEvents(Space, int) count days. When this value is passed
	 * to them, audit entries older than 30 days fall outside the kept window.
	 */
	public static final int DEFAULT_RETENTION_PERIOD = 30;

	/**
	 * The constants are lower camel case, and name() returns exactly that spelling; for example
	 * createRemoteGroup.name() is "createRemoteGroup". getAuditEventQuery takes the operation as a
	 * String, so renaming a constant stops it matching any text built from the old name. Inserting
	 * or reordering constants shifts the ordinal() of every constant after the change, while
	 * appending at the end leaves existing ordinals as they are.
	 */
	public enum CSUMOperationType {
		/**
		 * Each group operation has a separate remote constant: createGroup and createRemoteGroup,
		 * addUserToGroup and addUserToRemoteGroup, and so on. The system-triggered removals
		 * deauthGroupBySystem, deauthUserBySystem and removeDlgGroupBySys are also kept apart from
		 * deauthorizeGroup, deauthorizeUser and removeDelegatedGroup. Code that handles one member
		 * of a pair does not cover the other.
		 */
		systemConfigUpdated, createUser, createGroup, createRemoteGroup, removeGroup, removeRemoteGroup, addUserToGroup, addUserToRemoteGroup, removeUserFromGroup, removeUserFromRemoteGroup, addDelegatedGroup, removeDelegatedGroup, authorizeUser, deauthorizeUser, authorizeGroup, deauthorizeGroup, deauthGroupBySystem, deauthUserBySystem, removeDlgGroupBySys, removedFromBlocklistedGroups, removedFromFilter, groupDeletedExternally, cloneGroup, getUsersOrGroups, exportGroups, apiExportGroupMembers
	}

	/**
	 * queued and running name states before an operation has finished, while success, error and
	 * unauthorized are results. As with CSUMOperationType, name() gives the exact lower-case
	 * spelling, and getAuditEventQuery takes the outcome as a String, so a renamed constant no
	 * longer matches text built from its old name.
	 */
	public enum CSUMAuditEventOutcome {
		success, error, unauthorized, queued, running
	}

	/**
	 * Save the passed CSUMConfigEntity to the database.
	 *
	 * @param pCsumConfigEnt
	 *            The CSUMConfigEntity to save to the database.
	 */
	void saveCSUMConfigEntity(CSUMConfigEntity pCsumConfigEnt);

	/**
	 * Update the CSUM unitary config-related columns but don't overwrite anything
	 * else.
	 *
	 * @param inp
	 *            CSUMConfigEntity corresponding with an AdminConfigGroupBean from
	 *            the REST API. Do NOT save this directly.
	 */
	void updateConfigGroup(final AdminConfigGroupBean inp);

	/**
	 * Update the CSUM user creation config-related columns but don't overwrite
	 * anything else.
	 *
	 * @param inp
	 *            CSUMConfigEntity corresponding with an AdminConfigUserBean from
	 *            the REST API. Do NOT save this directly.
	 */
	void updateConfigUser(final AdminConfigUserBean inp);

	/**
	 * Update the CSUM system config-related columns but don't overwrite anything
	 * else.
	 *
	 * @param inp
	 *            CSUMConfigEntity corresponding with a AdminConfigGeneralBean from
	 *            the REST API. Do NOT save this directly.
	 */
	void updateConfigGeneral(final AdminConfigGeneralBean inp);

	/**
	 * Create but don't save a CSUMAuditEntity.
	 *
	 * See {@link CSUMAuditEntity} for explanations of the field contents.
	 *
	 * @param pOperation
	 * @param pOutcome
	 * @param pSpace
	 * @param pRelatedGroupName
	 * @param pContextUserKey
	 * @param pAdminUser
	 * @param pSummary
	 * @param pComment
	 * @param pAuthGroup
	 * @return
	 */
	CSUMAuditEntity createAuditEntity(CSUMOperationType pOperation, CSUMAuditEventOutcome pOutcome, Space pSpace, String pRelatedGroupName, String pContextUserKey, String pAdminUser, String pSummary, String pComment, String pAuthGroup);

	/**
	 * Save the argument CSUMAuditEntity to the DB.
	 *
	 * @param pAuditEnt
	 *            A CSUMAuditEntity to be saved.
	 */
	void saveAuditEntity(CSUMAuditEntity pAuditEnt);

	/**
	 * Delete any audit entities from the DB with a creationDate older than the
	 * <code>retentionThreshold</code>.
	 *
	 * @param space
	 *            space for which to delete audit entities
	 * @param retentionThreshold
	 *            The maximum length of time in days for entities to be retained for.
	 * @return
	 */
	int deleteAuditEntities(Space space, int retentionThreshold);

	/**
	 * Delete all audit entities from the DB with a creationDate older than the
	 * <code>retentionThreshold</code>.
	 *
	 * @param retentionThreshold
	 */
	void deleteAllAuditEntities(int retentionThreshold);

	/**
	 * Delete all audit entities for the provided space regardless of
	 * <code>retentionThreshold</code> setting.
	 *
	 * @param space
	 * @return count of deleted audit entities
	 */
	int deleteAllAuditEntitiesForSpace(Space space);

	/**
	 * Get the spaces CSUM audit entities from AO. This is intended for use in the
	 * context of space export.
	 *
	 * @param space
	 *            space to get audit events for
	 * @param retentionDays
	 *            number of days to include
	 *
	 * @return array (possibly zero length) of audit entities. This is NOT capped.
	 */
	CSUMAuditEntity[] getAuditEvents(Space space, int retentionDays);

	/**
	 * Creates but does not fire the AO search request for the audit entity.
	 *
	 * @param space
	 * @param creator
	 * @param operation
	 * @param groupName
	 * @param contextUser
	 * @param outcome
	 * @return
	 */
	Query getAuditEventQuery(Space space, String creator, String operation, String groupName, String contextUser, String outcome);

	/**
	 * Get the count for the relevant entity from AO.
	 *
	 * @param clazz
	 *            which entity class
	 * @param query
	 * @return the number of items as set by the query
	 */
	int getCountForQuery(Class<? extends RawEntity<Integer>> clazz, Query query);

	/**
	 * Get CSUM audit entities from AO.
	 *
	 * @param query
	 * @return array (possibly zero length) of audit entities. This is NOT capped.
	 */
	CSUMAuditEntity[] getAuditEvents(Query query);

	/**
	 * Get all CSUM audit entities of the space from AO. This is intended only for testing.
	 *
	 * @return array (possibly zero length) of audit entities. This is NOT capped.
	 */
	CSUMAuditEntity[] getAuditEvents(Space space);

	/**
	 * Get <strong>the</strong> {@link CSUMConfigEntity} DB entity. If the DB
	 * entity does not exist an empty one is created.
	 *
	 * @return The CSUMConfigEntity from the database.
	 */
	CSUMConfigEntity getConfig();

	/**
	 * Basically don't call this method. It exists for testing.
	 *
	 * @return
	 */
	CSUMBadGroupEntity createBadGroupEnt(String groupName, String spaceKey);

	/**
	 * Delete all {@link CSUMBadGroupEntity} from the database.
	 *
	 */
	void deleteAllBadGroupEnts();

	/**
	 * Delete the passed {@link CSUMBadGroupEntity} from the database
	 *
	 * @param badGrp
	 */
	void deleteBadGroupEnt(CSUMBadGroupEntity badGrp);

	/**
	 * Get up to <code>maxResults</code> matching {@link CSUMBadGroupEntity}
	 * entities from AO.
	 *
	 * @param maxResults
	 *            The maximum number of {@link CSUMBadGroupEntity} entities to
	 *            return.
	 * @return
	 */
	CSUMBadGroupEntity[] getBadGroupEnts(int maxResults);

	/**
	 * Get a <em>count</em> of currently registered bad groups
	 *
	 * @return
	 */
	int getBadGroupCount();

	/**
	 * Get the {@link CSUMBadGroupToolStatus} from AO
	 *
	 * @return
	 */
	CSUMBadGroupToolStatus getBadGroupToolStatus();

	/**
	 * Save the {@link CSUMBadGroupToolStatus}
	 *
	 * @param pToolStat
	 */
	void saveBadGroupToolStatus(CSUMBadGroupToolStatus pToolStat);

	/**
	 * Create a CSUM task in AO.
	 *
	 * This should only be used for testing purposes. If you use this the calling
	 * code is responsible for submitting the task.
	 *
	 * @param pTaskType
	 * @param pSpaceKey
	 * @param pUserKey
	 * @return
	 */
	CSUMTaskEntity createTaskEntity(TaskType pTaskType, String pSpaceKey, String pUserKey);

	/**
	 * Get the specified task if it exists.
	 *
	 * @param taskId
	 * @return a (non-null) task or null if none matching
	 */
	CSUMTaskEntity getTaskEntity(int taskId);

	/**
	 * Save the passed CSUMTaskEntity to the database.
	 *
	 * @param pTaskEnt
	 *            A CSUMTaskEntity to be saved.
	 */
	void saveTaskEntity(CSUMTaskEntity pTaskEnt);

	/**
	 * Get the task entities for the specified space. May return zero-length but will
	 * not return <code>null</code>.
	 *
	 * @param spaceKey
	 * @return a non-null, possibly zero length array of tasks.
	 */
	CSUMTaskEntity[] getTaskEntitiesForSpace(String spaceKey);

	/**
	 * Get the task entities for the specified user.
	 *
	 * @param userKey
	 * @return a non-null, possibly zero length array of tasks.
	 */
	CSUMTaskEntity[] getTaskEntitiesForUser(String userKey);

	/**
	 * Delete the specified {@link CSUMTaskEntity}.
	 *
	 * @param taskEnt
	 * @throws IOException
	 */
	void delete(CSUMTaskEntity taskEnt) throws IOException;

	/**
	 * Delete the specified {@link CSUMTaskEntity entities}.
	 *
	 * @param taskEnts
	 */
	void delete(CSUMTaskEntity[] taskEnts);

	/**
	 * Get and delete any {@link CSUMTaskEntity} older than <code>dateTime</code>
	 *
	 * @param dateTime
	 */
	void deleteTasksSubmittedBefore(LocalDateTime dateTime);

	/**
	 * Create (but don't save) a new {@link CSUMLdapConfigEntity}.
	 *
	 * @return
	 */
	CSUMLdapConfigEntity createLdapConfig();

	/**
	 * Get all CSUM {@link CSUMLdapConfigEntity configs}.
	 * <p>
	 * Don't call this inside a loop.
	 *
	 * @return
	 */
	CSUMLdapConfigEntity[] getLdapConfigs();

	/**
	 * Do the <code>ActiveObjects.find</code> for the query.
	 *
	 * This can be used with the count aggregator.
	 *
	 * @param query
	 * @return
	 */
	CSUMLdapConfigEntity[] getLdapConfigs(Query query);

	/**
	 * How many {@link CSUMLdapConfigEntity configs} are there.
	 *
	 * @return
	 */
	int getLdapConfigCount();

	/**
	 * Get the {@link CSUMLdapConfigEntity configs} matching the query.
	 *
	 * @param query
	 * @return
	 */
	CSUMLdapConfigEntity[] getLdapConfigForQuery(Query query);

	/**
	 * Update every attr except the name of the {@link CSUMLdapConfigEntity} with
	 * the specified id with the values specified in <code>ldapItem</code>.
	 *
	 * @param ldConfId
	 * @param ldapItem
	 * @throws CSUMEncryptionException
	 * @throws IOException
	 */
	void updateLdapConfig(int ldConfId, LdapItemBean ldapItem) throws CSUMEncryptionException, IOException;

	/**
	 * Get the {@link CSUMLdapConfigEntity} with the described id.
	 *
	 * @param ldConfId
	 * @return The CSUMLdapConfigEntity with the passed ID in the database, or null
	 *         if none found or found more than one.
	 */
	CSUMLdapConfigEntity getLdapConfigById(int ldConfId);

	/**
	 * Save the passed {@link CSUMLdapConfigEntity} to AO.
	 *
	 * @param ldapConf
	 */
	void saveLdapConfig(CSUMLdapConfigEntity ldapConf);

	/**
	 * Delete the specified {@link CSUMLdapConfigEntity}.
	 *
	 * @param ldapConf
	 */
	void delete(CSUMLdapConfigEntity ldapConf);

	/**
	 * Copy the attribute values of the ldap configuration entity into a new DTO.
	 *
	 * @param ldConfEnt ldap configuration entity
	 * @return new instance of <code>LdapDetailsDTO</code> with 
	 *         copied attribute values
	 */
	LdapDetailsDTO getLdapDto(final CSUMLdapConfigEntity ldConfEnt);

	/**
	 * Create (but don't save) a new {@link CSUMLdapConfigEntity}.
	 *
	 * @param ldapItem
	 *            The LdapItemBean containing the LDAP config data to be set on the
	 *            CSUMLdapConfigEntity.
	 * @return The created CSUMLdapConfigEntity.
	 * @throws CSUMEncryptionException
	 * @throws IOException
	 */
	CSUMLdapConfigEntity createLdapConfig(LdapItemBean ldapItem) throws CSUMEncryptionException, IOException;

	/**
	 * Copy the LDAP configuration from the {@link CSUMLdapConfigEntity} with the
	 * matching ID.
	 *
	 * It is expected that the created copy will be modified by the calling code;
	 * the created copy is not saved.
	 *
	 * @param ldConfId
	 *            Id of ldap config entity to read attributes from (must result in
	 *            only one entity).
	 * @return The created CSUMLdapConfigEntity.
	 */
	CSUMLdapConfigEntity copyLdapConfig(int ldConfId);

	/**
	 * Create (but don't save) and return a {@link CSUMDelegatedGroupEntity}.
	 *
	 * @param dlgGrpName
	 * @return
	 */
	CSUMDelegatedGroupEntity createDelegatedGroup(String dlgGrpName);

	/**
	 * Get a CSUMDelegatedGroupEntity by its AO ID
	 *
	 * @param grpId
	 * @return The CSUMDelegatedGroupEntity, or null if none found
	 */
	CSUMDelegatedGroupEntity getDelegatedGroup(int grpId);

	/**
	 * Get the named delegated group, or <code>null</code> if the group is not
	 * delegated.
	 *
	 * @param groupName
	 * @return
	 * @throws DuplicateException
	 *             if the group is duplicated in the database
	 */
	CSUMDelegatedGroupEntity getDelegatedGroup(String groupName) throws DuplicateException;

	/**
	 * This returns a primitive int, so a group that is not delegated cannot be reported as null
	 * here. getDelegatedGroup(String) returns null in that case and throws DuplicateException for
	 * duplicates, so callers switching between the two must handle both outcomes.
	 */
	int getDlgGroupId(String grpNm);

	/**
	 * Get all CSUMDelegatedGroupEntity delegated groups.
	 *
	 * @return
	 */
	CSUMDelegatedGroupEntity[] getDelegatedGroups();

	/**
	 * Get delegated groups based on supplied query. If query is unbounded this may
	 * return more than one group entity with the same groupName.
	 *
	 * @param query
	 * @return
	 */
	CSUMDelegatedGroupEntity[] getDelegatedGroups(Query query);

	/**
	 * Accepts null argument!
	 *
	 * @param grpNms
	 *            (optional) maybe null, may contain null or empty group names
	 * @return
	 */
	CSUMDelegatedGroupEntity[] getDlgGroupEntitiesMatchingGroups(String[] grpNms);

	/**
	 * If <code>srchStr</code> is null or empty string, this is all delegated groups.
	 * Ergo don't pass null or empty string here (return array will be unhelpful).
	 *
	 * @param srchStr
	 *            search String
	 * @return
	 */
	CSUMDelegatedGroupEntity[] getDlgGroupEntitiesMatchingSearch(String srchStr);

	/**
	 * How many delegated groups are there.
	 *
	 * @return
	 */
	int getDelegatedGroupsCount();

	/**
	 * Delete the specified delegated group. Also delete any items in CSUM that are
	 * related to the group being deleted.
	 *
	 * @param delGrpEnt
	 * @param actor
	 * @param description
	 * @return true if the argument was the only matching {@link CSUMDelegatedGroupEntity}
	 *         and it has been successfully deleted
	 */
	boolean deleteDelegatedGroup(CSUMDelegatedGroupEntity delGrpEnt, ConfluenceUser actor, String description);

	/**
	 * Create and save a CSUMDlgGrpAuthUsrEntity.
	 *
	 * @param dlgGroupBean
	 *            The delegated group to link with the auth user entity.
	 * @param confUserKey
	 *            The confluence user key which is to be associated with the
	 *            specified group.
	 * @return The saved CSUMDlgGrpAuthUsrEntity
	 */
	CSUMDlgGrpAuthUsrEntity createDlgGrpAuthUser(DlgGroupBean dlgGroupBean, String confUserKey);

	/**
	 * Save the argument to Active Objects.
	 *
	 * @param pAuthUser
	 *            The CSUMDlgGrpAuthUsrEntity to save.
	 */
	void saveDlgGrpAuthUser(CSUMDlgGrpAuthUsrEntity pAuthUser);

	/**
	 * Delete the specified CSUMDlgGrpAuthUsrEntity from Active Objects.
	 *
	 * @param pDlgGrpAuthUsr
	 *            The entity to delete.
	 */
	void deleteDlgGrpAuthUser(CSUMDlgGrpAuthUsrEntity pDlgGrpAuthUsr);

	/**
	 * See if the specified user is authorized to access the delegated group.
	 *
	 * Throws {@link DuplicateException} if multiple matching entities found.
	 *
	 * @param userKey
	 * @param dlgGroupId
	 * @return The authorized user entity if it exists, else null.
	 * @throws DuplicateException
	 */
	CSUMDlgGrpAuthUsrEntity getDlgGrpAuthUserByKeyAndGroupId(UserKey userKey, int dlgGroupId) throws DuplicateException;

	/**
	 * Get duplicate CSUMDlgGrpAuthUsr entities based on user key.
	 *
	 * The calling code should delete the duplicates.
	 *
	 * @param userKey
	 *            Confluence userKey
	 * @return array of {@link CSUMDlgGrpAuthUsrEntity}
	 */
	CSUMDlgGrpAuthUsrEntity[] getDupAuthUsersByKey(String userKey);

	/**
	 * Create and save a CSUMDlgGrpAuthGrpEntity entity.
	 *
	 * @param pAuthGrpNm
	 *            The group to authorise.
	 * @param pDelGrpId
	 *            The id of the delegated group that wants authorising.
	 * @return The saved {@link CSUMDlgGrpAuthGrpEntity}.
	 */
	CSUMDlgGrpAuthGrpEntity createDlgGrpAuthGrp(String pAuthGrpNm, int pDelGrpId);

	/**
	 * Delete the specified CSUMDlgGrpAuthGrpEntity from Active Objects.
	 *
	 * @param pDlgGrpAuthGrp
	 *            The {@link CSUMDlgGrpAuthGrpEntity} entity to delete.
	 */
	void deleteDlgGrpAuthGrp(CSUMDlgGrpAuthGrpEntity pDlgGrpAuthGrp);

	/**
	 * Do not mistake for <code>getDelegatedGroups</code>.
	 *
	 * @param pGrpNm
	 * @param pDelGrpId
	 * @return The matching {@link CSUMDlgGrpAuthGrpEntity} entities.
	 * @throws DuplicateException
	 */
	CSUMDlgGrpAuthGrpEntity[] getDlgGrpAuthGrp(String pGrpNm, int pDelGrpId) throws DuplicateException;

	/**
	 * Delete the authorized group with the given name.
	 *
	 * @param groupName
	 */
	void deleteAuthorizedGroup(String groupName);

	/**
	 * Get the delegated groups that the specified user is authorized to manage.
	 *
	 * @param user
	 * @return All groups (don't assume delegated groups are unique in the database)
	 *         that the user is authorized to manage
	 * @throws EntityException
	 */
	CSUMDelegatedGroupEntity[] getDelegatedGroupsForUser(ConfluenceUser user) throws EntityException;

	/**
	 * Get every {@link CSUMDlgGrpAuthUsrEntity} present in the database. This is
	 * intended only for data cleanup.
	 *
	 * @return A non-null array. The array may be of zero length.
	 */
	CSUMDlgGrpAuthUsrEntity[] getAllAuthUsers();

	/**
	 * Get every {@link CSUMDlgGrpAuthGrpEntity} present in the database. This is
	 * intended only for data cleanup.
	 *
	 * @return A non-null array. The array may be of zero length.
	 */
	CSUMDlgGrpAuthGrpEntity[] getAllAuthGroups();

	/**
	 * Get all queued group rename tasks that match the specified old or new name
	 * in the specified space. Do NOT do this for non-rename
	 * tasks (newGroupName would be null).
	 *
	 * @param oldGroupName
	 *            Never null or empty string
	 * @param newGroupName
	 *            Often null. Never empty string
	 * @param spaceKey
	 *            Key of the space of the rename. Never
	 *            null.
	 * 
	 * @return Zero or more CSUMTaskEntity.
	 */
	CSUMTaskEntity[] queryRenameTaskForGroup(String oldGroupName, String newGroupName, String spaceKey);

	/**
	 * The task is given by class and id rather than by an entity instance, so a caller that holds
	 * only a task id can use this. The parameter is Class<CSUMTaskEntity>, not a wildcard, so only
	 * task entities can be passed.
	 */
	void flush(Class<CSUMTaskEntity> clazz, int id);

	/**
	 * This returns void, so a caller that needs the created audit entity must read it back, for
	 * example with getAuditEvents(Space).
	 */
	void createAuditEntityForSpace(Space space);

	/**
	 * Like createAuditEntityForSpace, this returns nothing. getAuditEvents(Space) or
	 * getAuditEvents(Space, int) can read back what was stored. The retention deletes remove rows
	 * by creationDate against a day count, so the result of any such delete depends on the
	 * creationDate stored here.
	 */
	void createOldAuditEntityForSpace(Space space);

}
