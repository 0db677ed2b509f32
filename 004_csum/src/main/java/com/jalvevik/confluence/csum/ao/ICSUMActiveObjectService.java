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

/**
 * Providing a service to allow auditing of security events associated with this plugin.
 */
public interface ICSUMActiveObjectService {

    /**
     * The purge methods take their retention in seconds. Check what unit this default is meant in
     * before passing it to them.
     */
    public static final int DEFAULT_RETENTION_PERIOD = 30;

    /**
     * Create an audit entity recording an operation.
     *
     * @see CSUMAuditEntity
     * @see CSUMOperationType
     * @see CSUMAuditEventOutcome
     *
     * @param operationType the operation performed
     * @param outcome the outcome of the operation
     * @param space the space the operation relates to
     * @param createdByUserKey the user key of the Confluence user who initiated the operation
     * @param contextUserKey the user key of the Confluence user who was the subject of the operation - if any
     * @param groupName the name of the group involved
     * @param summary headline for the action taken
     * @param comment more detail
     * @param authGroup the authorized group involved
     * @return the new audit entity
     */
    public CSUMAuditEntity createAuditEntity(final CSUMOperationType operationType,
                                             final CSUMAuditEventOutcome outcome,
                                             final Space space,
                                             final String createdByUserKey,
                                             final String contextUserKey,
                                             final String groupName,
                                             final String summary,
                                             final String comment,
                                             final String authGroup);

    /**
     * Delete the latest audit entity for a space.
     *
     * @param spaceKey the space key
     */
    public void deleteLatestAuditEntity(final String spaceKey);

    /**
     *
     * @param space the space whose audits are purged
     * @param secondsRetention retention period
     * @return number of deleted rows
     */
    public int deleteAuditEntities(final Space space, final int secondsRetention);

    /**
     * Purge audits across all spaces.
     *
     * @param secondsRetention configuration parameter - audits older than this are deleted
     * @return the number of deleted entries
     */
    public int deleteAllAuditEntities(final int secondsRetention);

    /**
     * Delete all audit events for a space.
     *
     * @param space the space whose audits are deleted
     * @return the number of deleted entries
     */
    public int deleteAllAuditEntitiesForSpace(final Space space);

    /**
     * Get all group events to a given maximum
     *
     * @param space filtering on space may be accomplished by calling this method with one of these supplied queries
     * @param maximum the maximum number of events
     * @return matching audit events
     */
    public CSUMAuditEntity[] getAuditEvents(final Space space, final int maximum);

    /**
     *
     * @param space filtering on space may be accomplished by calling this method with one of these supplied queries
     * @param queryString
     * @return the audit event query
     */
    public Query getAuditEventQuery(final Space space, final String operationType, final String createdByUserKey, final String contextUserKey, final String groupName, final String queryString);

    /**
     *
     * @param entityType
     * @param countQuery
     * @return number of rows matching the query
     */
    public int getCountForQuery(Class<? extends RawEntity<Integer>> entityType, final Query countQuery);

    /**
     * Get all audit events to match a given AO query
     *
     * @param query constructed by one of the Query class methods
     * @return matching audit events
     */
    public CSUMAuditEntity[] getAuditEvents(final Query query);

    /**
     * This will be used to provide history for a space.
     * @param space the space
     * @return audit events for the space
     */
    public CSUMAuditEntity[] getAuditEvents(final Space space);

    /**
     *
     * @return the single instance
     */
    public CSUMConfigEntity getConfig();

    /**
     * @return an implementation of ICachedConfig that offers fast reads of the Config entity values
     */
    public ICachedConfig getCachedConfig();

    /**
     * Create a bad group entity
     *
     * @param groupName
     * @param spaceName
     * @return the new bad group entity
     */
    public CSUMBadGroupEntity createBadGroupEnt(final String groupName, final String spaceName);

    /**
     * Drop all bad group entities.
     */
    public void deleteAllBadGroupEnts();

    /**
     * Delete the given group entity
     *
     * @param delEnt the group entity to drop
     */
    public void deleteBadGroupEnt(final CSUMBadGroupEntity delEnt);

    /**
     * @param limit - number of entities to retrieve - if less than zero then all
     * @return array of bad group entities with no particular sort
     */
    public CSUMBadGroupEntity[] getBadGroupEnts(final int limit);

    /**
     * @return all entities as an array
     */
    public CSUMBadGroupEntity[] getAllBadGroupEnts();

    /**
     * @return number of entities in the bad group data table
     */
    public int getBadGroupCount();

    /**
     * Returns null if not found
     *
     * @return the bad group tool status
     */
    public CSUMBadGroupToolStatus getBadGroupToolStatus();

    /**
     * Create a task ready for assignment and execution.
     * @param taskType The task type
     * @param initiatingUser The key of the user that requested the task
     * @param spaceKey The space key
     * @return newly created task entity
     */
    CSUMTaskEntity createTaskEntity(final TaskType taskType,
                                    final String initiatingUser,
                                    final String spaceKey);

    /**
     * Retrieve the task entity for the given file path
     * @param filePath entity file path
     * @return entity with the given file path
     */
    CSUMTaskEntity getTaskEntity(final String filePath);

    /**
     * Retrieve the task entity for the given id
     * @param id entity id
     * @return entity with the given id
     */
    CSUMTaskEntity getTaskEntity(final int id);

    /**
     * Retrieve entities for the given space
     * @param spaceKey entity space key
     * @return entities with the given space key
     */
    CSUMTaskEntity[] getTaskEntitiesForSpace(final String spaceKey);

    /**
     * Retrieve entities for the given user
     * @param userKey the user key of the initiating user
     * @return entities with the given userKey as the initiating user
     */
    CSUMTaskEntity[] getTaskEntitiesForUser(final String userKey);

    /**
     * Delete a single task
     * @param taskEntity task entity to delete
     */
    void delete(final CSUMTaskEntity taskEntity) throws IOException;

    /**
     * Bulk deletion of task entities for clean up operations
     * @param taskEntities task entities to delete
     */
    void delete(final CSUMTaskEntity[] taskEntities);

    /**
     * Delete tasks that were submitted prior to the given date
     * @param date end date
     */
    void deleteTasksSubmittedBefore(final LocalDateTime date);

    /**
     * A config can be created empty, built from a bean, or copied from an existing id. Each of
     * these adds a new row.
     */
    CSUMLdapConfigEntity createLdapConfig();
    CSUMLdapConfigEntity[] getLdapConfigs();
    void updateLdapConfig(int ldapId, LdapItemBean dto);
    CSUMLdapConfigEntity getLdapConfigById(int id);
    /**
     * This is one of several delete overloads. The static type of the argument picks which one
     * runs, so pass the specific entity type.
     */
    void delete (CSUMLdapConfigEntity ldapConfig);
    LdapDetailsDTO getLdapDto(CSUMLdapConfigEntity ldapCustomEntity);

    CSUMLdapConfigEntity createLdapConfig(LdapItemBean dto);

    /**
     * The copy is a new row with its own ID, so the source id stays untouched.
     */
    CSUMLdapConfigEntity copyLdapConfig(int id);

    /**
     *
     * @param delegatedGroupName
     * @return the new delegated group
     */
    public CSUMDelegatedGroupEntity createDelegatedGroup(final String delegatedGroupName);

    /**
     *
     * @param groupId
     * @return the delegated group with the given id
     */
    public CSUMDelegatedGroupEntity getDelegatedGroup(final int groupId);

    /**
     *
     * @param groupName
     * @return the delegated group with the given name
     */
    public CSUMDelegatedGroupEntity getDelegatedGroup(final String groupName) throws DuplicateException;

    /**
     *
     * @param groupName
     * @return -1 if none found
     */
    public int getDlgGroupId(final String groupName);

    /**
     *
     * @return all delegated groups
     */
    public CSUMDelegatedGroupEntity[] getDelegatedGroups();

    /**
     *
     * @param delegatedGroup
     * @return whether the group was deleted
     */
    public boolean deleteDelegatedGroup(final CSUMDelegatedGroupEntity delegatedGroup, final ConfluenceUser user, final String comment);

    /**
     * This throws DuplicateException because nothing in the schema makes delegated group names
     * unique, and two rows can share a name.
     */
    public boolean isDlgGroup(final String groupName) throws DuplicateException;

    public CSUMDlgGrpAuthUsrEntity createDlgGrpAuthUser(final DlgGroupBean dlgGrp, final String userKey);
    public void deleteDlgGrpAuthUser(final CSUMDlgGrpAuthUsrEntity dlgGrpAuthUser);

    /**
     * A user key and group id pair should match at most one row. If more than one row matches,
     * this throws DuplicateException rather than picking one.
     */
    public CSUMDlgGrpAuthUsrEntity getDlgGrpAuthUserByKeyAndGroupId(final UserKey userKey, final int groupId) throws DuplicateException;

    public CSUMDlgGrpAuthUsrEntity[] getDupAuthUsersByKey(final String userKey);
    public void delete(final CSUMDlgGrpAuthUsrEntity dlgGrpAuthUser);

        /*=========================================================================================*/
        /*  CSUMDlgGrpAuthGrpEntity          methods to provide an API to the entity                */
        /*=========================================================================================*/

    public CSUMDlgGrpAuthGrpEntity createDlgGrpAuthGrp(final String groupName, final int groupId);

    /**
     * This removes a single authorized-group row. deleteAuthorizedGroup below works by name
     * instead.
     */
    public void deleteDlgGrpAuthGrp(final CSUMDlgGrpAuthGrpEntity dlgGrpAuthGrp);

    /**
     * Select authorized groups associated with a delegated group
     * @param dlgGroupName
     * @return the authorized groups
     */
    public CSUMDlgGrpAuthGrpEntity[] getDlgGrpAuthGrps(final String dlgGroupName);

    /**
     * Retrieve all authorized groups, duplicate names across dlg groups will cause this this to throw
     * an exception
     *
     * @param groupName
     * @return the authorized groups with the given name
     */
    public CSUMDlgGrpAuthGrpEntity[] getDlgGrpAuthGrp(final String groupName) throws DuplicateException;

    /**
     * This addresses rows by group name only, and that name may be authorized on more than one
     * delegated group.
     */
    public void deleteAuthorizedGroup(final String groupName);

    public CSUMDelegatedGroupEntity[] getDelegatedGroupsForUser(final ConfluenceUser user) throws EntityException;

    public CSUMDlgGrpAuthUsrEntity[] getAllAuthUsers();

    public CSUMDlgGrpAuthGrpEntity[] getAllAuthGroups();

    /**
     *
     * @param origGroup
     * @param newGroup
     * @param space space context
     * @return matching rename tasks
     */
    public CSUMTaskEntity[] queryRenameTaskForGroup(final String origGroup, final String newGroup, final String space);

    /**
     * This takes the entity class and id rather than an instance, so a task can be flushed by id
     * alone.
     */
    void flush(final Class<CSUMTaskEntity> ent, final int id);

    /**
     * Use these operation types to create an audit entity associated with an operation.
     */
    public enum CSUMOperationType {
        // group ops -----
        systemConfigUpdated,
        /**
         * Audit rows keep the operation type as a String. If rows store the constant's name,
         * renaming a constant stops matching older rows in queries.
         */
        createUser,
        createGroup,
        createRemoteGroup,
        removeGroup,
        removeRemoteGroup,
        addUserToGroup,
        addUserToRemoteGroup,
        removeUserFromGroup,
        removeUserFromRemoteGroup,
        // system delegated groups and user/group authorisation
        addDelegatedGroup,
        removeDelegatedGroup,
        authorizeUser,
        deauthorizeUser,
        authorizeGroup,
        deauthorizeGroup,
        deauthGroupBySystem,
        deauthUserBySystem,
        removeDlgGroupBySys,
        // removal of a user or a group from the group filter associated with the delegated group
        removedFromFilter,
        groupDeletedExternally,
        importGroup,
        // user and group search attempts
        getUsersOrGroups
    }

    /**
     * Outcomes recorded on an audit entity.
     */
    public enum CSUMAuditEventOutcome {
        /**
         * The outcome is also held as text on the audit row, so renaming a constant here has the
         * same effect on stored rows.
         */
        success,
        error,
        unauthorized,
        queued
    }

}
