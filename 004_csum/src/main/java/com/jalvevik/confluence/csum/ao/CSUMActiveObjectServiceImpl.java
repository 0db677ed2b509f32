/*
 * Persists and queries the plugin's ActiveObjects tables: audit events, the configuration row,
 * bad-group records and their tool status, background task records, LDAP configurations, delegated
 * groups, and the users and groups authorized on them. Confluence's UserAccessor turns admin names
 * into user keys for audit rows, and GroupManager resolves group membership when delegated groups
 * are matched to a user. Removing a delegated group first deletes its authorized users and groups,
 * writing an audit row for each, then deletes the group itself and audits that. Several readers
 * create or back-fill a row when none exists, so reads can write. Bulk purges run with unquoted
 * column names first and retry with double-quoted names if the database rejects the statement.
 */
package com.jalvevik.confluence.csum.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.api.beans.DlgGroupBean;
import com.jalvevik.confluence.csum.ldap.DTObuilder;
import com.jalvevik.confluence.csum.ldap.LdapItemBean;
import com.jalvevik.confluence.csum.service.CustomPermissionConstants;
import com.jalvevik.confluence.csum.service.cache.CSUMConfigCacheEntry;
import com.jalvevik.confluence.csum.service.cache.ICachedConfig;
import com.jalvevik.confluence.csum.task.TaskType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring builds this as a component and injects the three platform services through the
 * constructor; it holds no mutable state of its own beyond those references.
 */
@Component
public class CSUMActiveObjectServiceImpl implements ICSUMActiveObjectService {

    /**
     * Origin marker compared case-insensitively in deleteDelegatedGroup: this value selects the
     * "by system" operation types and messages, and any other origin, including the empty string
     * passed from getDelegatedGroup(String), selects the user-driven ones.
     */
    public final static String VIA_EVENT_LISTENER = "via-event-listener";


    /**
     * Admin user name used for operations performed by the system; audited with the key "system".
     */
    public final static String SYSTEM = "system";



    public static final String SPACE_KEY = "SPACE_KEY";
    public static final String GROUP_NAME = "GROUP_NAME";
    /**
     * Holds a whole "less than" predicate rather than a bare column name, so appending it after "
     * AND " gives "SPACE_KEY = ? AND CREATED_DATE < ?", and parameters must be bound in that
     * order: space key first, cutoff second.
     */
    public static final String CREATED_DATE = "CREATED_DATE < ?";
    public static final String CREATED_DATE_DESC = "CREATED_DATE DESC";
    /**
     * Equality predicates built from the column constants so the find queries and the unquoted
     * deleteWithSQL statements name the columns the same way.
     */
    public static final String SPACE_KEY_QUERY = SPACE_KEY + " = ?";
    public static final String GROUP_NAME_QUERY = GROUP_NAME + " = ?";

    private static final Logger LOG = LogManager.getLogger(CSUMActiveObjectServiceImpl.class);
    public static final String DELETED = "Deleted ";

    private final UserAccessor fUserAccessor;
    private final GroupManager fGm;
    /**
     * ActiveObjects handle that every persistence call below goes through.
     */
    private final ActiveObjects fAo;

    @Autowired
    public CSUMActiveObjectServiceImpl(@ComponentImport ActiveObjects ao, @ComponentImport UserAccessor userAccessor, @ComponentImport final GroupManager gm){
        fAo = ao;
        fUserAccessor=userAccessor;
        fGm=gm;

        // A null handle is only logged; construction still succeeds.
        if(fAo==null){
            LOG.error("CSUM not initialized with ActiveObjects");
        }
    }
    /**
     * Writes one audit row stamped with the current wall-clock time. The space is stored by its
     * lower-case key, or null when no space is given. The admin name is stored as a user key
     * rather than a name, so adminUser must not be null: equalsIgnoreCase is called on it first.
     */
    @Override
    public CSUMAuditEntity createAuditEntity(CSUMOperationType type,  CSUMAuditEventOutcome outcome, Space space, String relatedGroupName, String contextUserKey, @Nonnull String adminUser, String summary, final String comment, final String authGroup){
        String adminUserKey;
        // Any casing of "system" skips the user lookup and stores the literal key "system".
        if (!adminUser.equalsIgnoreCase(SYSTEM)) {
            ConfluenceUser user = fUserAccessor.getUserByName(adminUser);
            if(user!=null){
                adminUserKey = user.getKey().getStringValue();
            }
            else{
                // An unknown admin name stores the four-letter text "null", not a SQL NULL, so
                // filtering CREATED_BY_USER_KEY for null values will not find these rows.
                adminUserKey = "null";
            }
        }
        else{
            adminUserKey=SYSTEM;
        }

        // The DBParam names must match the entity's mapped column names exactly, since
        // ActiveObjects inserts by column name.
        return fAo.create(CSUMAuditEntity.class, new DBParam("OPERATION_TYPE",type.name()),
                new DBParam("EVENT_OUTCOME",outcome.name()),
                new DBParam(SPACE_KEY,(space!=null)?space.getLowerKey():null),
                new DBParam(GROUP_NAME,relatedGroupName),
                new DBParam("CONTEXT_USER_KEY",contextUserKey),
                new DBParam("SUMMARY",summary),
                new DBParam("COMMENT", comment),
                new DBParam("CREATED_BY_USER_KEY",adminUserKey),
                new DBParam("CREATED_DATE",new java.sql.Timestamp(System.currentTimeMillis())),
                new DBParam("AUTH_GROUP", authGroup));
    }

    /**
     * Finds every audit row for the group, picks the greatest CREATED_DATE by a linear scan, then
     * deletes by that timestamp. For example, rows at 10:00, 10:05 and 10:05 give a latest time of
     * 10:05, and both 10:05 rows are deleted.
     */
    @Override
    public void deleteLatestAuditEntity(String groupName)
    {
        List<Timestamp> timestamps = new ArrayList<>();
        Query query = Query.select().where(GROUP_NAME_QUERY , groupName);
        CSUMAuditEntity[] entities = getAuditEvents(query);
        for(CSUMAuditEntity csumAuditEntity : entities) {
            timestamps.add(csumAuditEntity.getCreatedDate());
        }

        Timestamp latestTime = null;
        // The strict before() test keeps the first of equal timestamps, which does not matter here
        // because the deletion matches by value.
        for (Timestamp timestamp : timestamps) {
            if (latestTime == null || latestTime.before(timestamp))
                latestTime = timestamp;
        }
        // This second query filters on time alone, so any audit row stamped with exactly the same
        // instant is matched, whatever its group.
        Query timeQuery = Query.select().where("CREATED_DATE = ?" , latestTime);
        fAo.delete(getAuditEvents(timeQuery));
    }

    /**
     * Purges audit rows created before now minus days, for one space or, when space is null, for
     * every space. For example, days = 30 gives a cutoff of 30 days ago, and a row from 31 days
     * ago is removed.
     */
    @Override
    public int deleteAuditEntities(Space space, int days){
        int count;
        int deleted = 0;
        // TimeUnit converts whole days to milliseconds; a negative days value puts the cutoff in
        // the future and so matches newer rows as well.
        Timestamp since = new java.sql.Timestamp(System.currentTimeMillis()-TimeUnit.DAYS.toMillis(days));
        Query query;
        if(null != space ) {
            query = Query.select().where(SPACE_KEY_QUERY + " AND " + CREATED_DATE, space.getLowerKey(), since);
        }
        else
            query = Query.select().where(CREATED_DATE, since);

        // Counting first skips both delete attempts and their logging when nothing is old enough.
        count = fAo.count(CSUMAuditEntity.class,query);
        if(count>0){
            LOG.debug("Found " + count + " event records older than " + days + " to purge");
            int removed;
            // Some databases accept bare column names in raw SQL and some need them double-quoted.
            // Any exception from the first form triggers the quoted retry, and an exception from
            // the retry propagates to the caller.
            try {
                LOG.info("Deleting old audit events for space [" + ((space != null) ? space.getLowerKey() : "") + "] using unquoted fields");
                removed = (space != null) ? fAo.deleteWithSQL(CSUMAuditEntity.class, SPACE_KEY_QUERY + " AND " + CREATED_DATE, space.getLowerKey(), since)
                        : fAo.deleteWithSQL(CSUMAuditEntity.class, CREATED_DATE, since);
            } catch (Exception e) {
                LOG.info("That didnt work, so deleting old audit events for space [" + ((space != null) ? space.getLowerKey() : "") + "] using quoted fields");
                removed = (space != null) ? fAo.deleteWithSQL(CSUMAuditEntity.class, "\"" + SPACE_KEY + "\" = ? AND \"CREATED_DATE\" < ?", space.getLowerKey(), since)
                        : fAo.deleteWithSQL(CSUMAuditEntity.class, "\"CREATED_DATE\" < ?", since);
            }
            LOG.debug("Deleted " + removed + " audit events for space: " + ((space != null) ? space.getLowerKey() : ""));
        }

        return deleted;
    }

    /**
     * This deletes all entries in the AuditEvent DB older than the given number of days, regardless of space - danger!
     * Had issues with deletewithSQL using the CREATED_DATE param - some installs worked, some didnt...
     */
    @Override
    public int deleteAllAuditEntities(int days){
        int count;
        int deleted = 0;
        // Same cutoff arithmetic as deleteAuditEntities, with no space filter.
        Timestamp since = new java.sql.Timestamp(System.currentTimeMillis()-TimeUnit.DAYS.toMillis(days));
        Query query = Query.select().where(CREATED_DATE, since);

        // The purge runs only when the count finds matching rows. It uses the same
        // unquoted-then-quoted retry as the per-space purge.
        count = fAo.count(CSUMAuditEntity.class,query);
        if(count>0){
            int removed;
            try {
                LOG.info("Deleting ALL old audit events using unquoted fields");
                removed = fAo.deleteWithSQL(CSUMAuditEntity.class, CREATED_DATE, since);
            } catch (Exception e) {
                LOG.info("That didnt work, so deleting ALL old audit events using quoted fields");
                removed = fAo.deleteWithSQL(CSUMAuditEntity.class, "\"CREATED_DATE\" < ?", since);
            }
            LOG.debug("Deleted " + removed + " audit events over all spaces");
        }

        return deleted;
    }

    /**
     * The space must not be null, because getLowerKey is called on it without a guard. The method
     * returns the number of rows deleteWithSQL reports, or 0 when the count finds none.
     */
    @Override
    public int deleteAllAuditEntitiesForSpace(Space space)
    {
        Query query;
        int count;
        int eventDeletedCount = 0;

        query = Query.select().where(SPACE_KEY_QUERY , space.getLowerKey());

        count = fAo.count(CSUMAuditEntity.class, query);
        if(count>0){
            try{
                LOG.info("Deleting ALL audit events for Space: " + space.getLowerKey() + " using unquoted fields");
                eventDeletedCount = fAo.deleteWithSQL(CSUMAuditEntity.class, SPACE_KEY + " = ?", space.getLowerKey());
            }
            catch (Exception e){
                LOG.info("Didn't work, attempting to delete using quoted fields");
                // The quoted retry binds the same single space-key parameter; the extra space
                // before "=" has no effect on the SQL.
                eventDeletedCount = fAo.deleteWithSQL(CSUMAuditEntity.class, "\""+SPACE_KEY+"\"" + "  = ?", space.getLowerKey());
            }
            finally {
                if( eventDeletedCount > 0)
                    LOG.info("Deleted " + eventDeletedCount + " audit records for Space: "  + space.getLowerKey());
                else
                    LOG.info("No audit records found for Space: "  + space.getLowerKey());
            }
        }
        return eventDeletedCount;
    }

    /**
     * Returns rows strictly newer than now minus days, newest first. The space filter applies only
     * when both the space and its lower key are non-null; otherwise all spaces are searched.
     */
    @Override
    public CSUMAuditEntity[] getAuditEvents(Space space, int days) {
        Timestamp since = new java.sql.Timestamp(System.currentTimeMillis()-TimeUnit.DAYS.toMillis(days));
        Query query;
        if(space!=null && space.getLowerKey()!=null) {
            query = Query.select().where(SPACE_KEY_QUERY + " AND CREATED_DATE > ?", space.getLowerKey(), since).order(CREATED_DATE_DESC);
        }
        else{
            query = Query.select().where("CREATED_DATE > ?", since).order(CREATED_DATE_DESC);
        }

        CSUMAuditEntity[] ret = fAo.find(CSUMAuditEntity.class, query);
        // An empty result becomes null rather than an empty array, so callers must null-check.
        if(ret.length==0){
            ret = null;
        }
        return ret;
    }

    /**
     * Builds an AND-only filter from whichever arguments are present; null or empty strings add no
     * condition. For example, a space with lower key "abc" plus outcomeVal "success" gives
     * "SPACE_KEY = ? AND EVENT_OUTCOME = ?" with the values ["abc", "success"]. No ordering,
     * offset or limit is set here.
     */
    @Override
    public Query getAuditEventQuery(Space space, String creatorVal, String opTypeVal, String groupVal, String userVal, String outcomeVal ){
        Query query;
        query = Query.select();
        // LinkedHashMap keeps insertion order, so keySet() and values() iterate in step and each
        // "?" lines up with its value. Every predicate string is distinct, so no filter overwrites
        // another.
        Map<String,Object> wheres = new LinkedHashMap<>();

        if(space!=null) {
            wheres.put(SPACE_KEY_QUERY, space.getLowerKey());
        }
        if(creatorVal != null && !creatorVal.isEmpty()){
            wheres.put("CREATED_BY_USER_KEY = ?",creatorVal);
        }
        if(opTypeVal != null && !opTypeVal.isEmpty()){
            wheres.put("OPERATION_TYPE = ?",opTypeVal);
        }
        if(groupVal != null && !groupVal.isEmpty()){
            wheres.put("GROUP_NAME = ?",groupVal);
        }
        if(userVal != null && !userVal.isEmpty()){
            wheres.put("CONTEXT_USER_KEY = ?",userVal);
        }
        if(outcomeVal != null && !outcomeVal.isEmpty()){
            wheres.put("EVENT_OUTCOME = ?",outcomeVal);
        }
        // With no filters the plain select is returned, which matches every audit row.
        if(!wheres.isEmpty()) {
            String whereClause = String.join(" AND ", wheres.keySet());
            // The result of where is reassigned to query before it is returned.
            query = query.where(whereClause, wheres.values().toArray());
        }
        return query;
    }


    /**
     * Counts the rows of any Integer-keyed entity type that match the query, for example to size
     * pages built with getAuditEventQuery.
     */
    @Override
    public int getCountForQuery(Class<? extends RawEntity<Integer>> clazz, Query query) {
        return fAo.count(clazz, query);
    }


    /**
     * Used for pagination
     * @param query - must set proper paging data in query params via setOffset & setLimit
     */
    @Override
    public CSUMAuditEntity[] getAuditEvents(Query query) {
        // Passes the query through unchanged, so an empty result comes back as an empty array
        // rather than the null returned by the space-based overloads.
        return fAo.find(CSUMAuditEntity.class, query);
    }


    /**
     * The space must not be null. Rows come back newest first, and an empty result becomes null.
     */
    @Override
    public CSUMAuditEntity[] getAuditEvents(Space space) {
        Query query = Query.select().where(SPACE_KEY_QUERY , space.getLowerKey()).order(CREATED_DATE_DESC);
        CSUMAuditEntity[] ret = fAo.find(CSUMAuditEntity.class, query);
        if(ret.length==0){
            ret = null;
        }
        return ret;
    }

    /**
     * Treats the first configuration row as the configuration and creates a defaulted one when the
     * table is empty. Rows written before groupFilter or disabledUserHandling were set get "none"
     * and "show" respectively, saved only when at least one field was missing, so calling this
     * getter can write to the database.
     */
    @Override
    public CSUMConfigEntity getConfig() {
        final CSUMConfigEntity config;
        CSUMConfigEntity[] all = fAo.find(CSUMConfigEntity.class);
        if(all.length==0){
            config = createDefaultConfig();
        }
        else{
            // If several configuration rows exist, only the first one returned by find is used or
            // patched.
            config = all[0];
            boolean saveNeeded = false;
            if(config.getGroupFilter()==null){
                config.setGroupFilter("none");
                saveNeeded = true;
            }
            if(config.getDisabledUserHandling()==null){
                config.setDisabledUserHandling("show");
                saveNeeded = true;
            }
            if(saveNeeded){
                config.save();
            }
        }
        return config;
    }

    /**
     * Creates a default configuration profile
     * Called when no configuration exists yet
     */

    private CSUMConfigEntity createDefaultConfig(){
        LOG.debug("Creating default config in ActiveObjects");
        // The row is inserted first and then populated; nothing is persisted beyond the bare row
        // until save() below.
        CSUMConfigEntity config = fAo.create(CSUMConfigEntity.class);

        // New installations therefore start with the plugin-down flag set and the message below.
        config.setPluginDown(true);
        config.setPluginDownMsg("CSUM is down right now");
        config.setGroupActionsPermitted(true);
        config.setGroupAddRemovePermitted(true);
        config.setRemoveUserFromPermGrpPerm(false);
        config.setDlgGrpActPerm(false);
        config.setUserSearchEnabled(true);
        config.setMaxUserIDsLimit(0);
        config.setMaxGroupIDsLimit(0);
        // The location is stored as the enum constant's name, so later reads must map it back by
        // name.
        config.setUserManagerLocation(CustomPermissionConstants.MANAGER_LOCATIONS.Confluence.name());
        config.setGroupPrefixPattern("SPACEKEY-");
        config.setGroupSuffixPattern("");
        config.setPersonalSpaceAllowed(false);

        config.setJiraRestUrl(null);
        config.setJiraRestUrl(null);
        config.setJiraRestUsername(null);
        config.setAutoJoinGroups(null);
        config.setDisabledUserHandling("show");
        config.setGroupFilter("none");
        config.setGroupFilterBehavior(false);
        // save() writes the fields, and flushAll then clears ActiveObjects' cached entity values
        // so that later reads come from the database.
        config.save();
        fAo.flushAll();
        return config;
    }

    /**
     * Copies the current configuration into a plain CSUMConfigCacheEntry snapshot. Because it goes
     * through getConfig, it may first create or back-fill the configuration row. Changes made to
     * the entity afterwards are not reflected in the returned snapshot.
     */
    @Override
    public ICachedConfig getCachedConfig() {
        CSUMConfigEntity entity = getConfig();
        ICachedConfig cachedConfig = new CSUMConfigCacheEntry();
        cachedConfig.setGroupActionsPermitted(entity.isGroupActionsPermitted());
        cachedConfig.setGroupAddRemovePermitted(entity.isGroupAddRemovePermitted());
        cachedConfig.setRemoveUserFromPermGrpPerm(entity.isRemoveUserFromPermGrpPerm());
        cachedConfig.setDlgGrpActPerm(entity.isDlgGrpActPerm());
        cachedConfig.setGroupPrefixPattern(entity.getGroupPrefixPattern());
        cachedConfig.setGroupSuffixPattern(entity.getGroupSuffixPattern());
        cachedConfig.setJiraRestPassword(entity.getJiraRestPassword());
        cachedConfig.setJiraRestUrl(entity.getJiraRestUrl());
        cachedConfig.setJiraRestUsername(entity.getJiraRestUsername());
        cachedConfig.setMaxGroupIDsLimit(entity.getMaxGroupIDsLimit());
        cachedConfig.setMaxUserIDsLimit(entity.getMaxUserIDsLimit());
        cachedConfig.setPersonalSpaceAllowed(entity.isPersonalSpaceAllowed());
        cachedConfig.setPluginDown(entity.isPluginDown());
        cachedConfig.setPluginDownMsg(entity.getPluginDownMsg());
        cachedConfig.setProviderType(entity.getProviderType());
        cachedConfig.setUserSearchEnabled(entity.isUserSearchEnabled());
        cachedConfig.setCreateUsersEnabled(entity.isCreateUsersEnabled());
        cachedConfig.setUserManagerLocation(entity.getUserManagerLocation());
        cachedConfig.setAutoJoinGroups(entity.getAutoJoinGroups());
        cachedConfig.setSelectDirectories(entity.isSelectDirectories());
        cachedConfig.setUserDirectories(entity.getUserDirectories());
        cachedConfig.setExtLdapDirectories(entity.getExtLdapDirectories());
        cachedConfig.setDisabledUserHandling(entity.getDisabledUserHandling());
        // The "none" fallback matches the value getConfig back-fills for a missing group filter.
        cachedConfig.setGroupFilter((entity.getGroupFilter()!=null)?entity.getGroupFilter(): "none");
        cachedConfig.setGroupFilterBehavior(entity.getGroupFilterBehavior());
        cachedConfig.setFullNameFormat(entity.getFullNameFormat());
        cachedConfig.setHideUserOperations(entity.isHideUserOperations());
        cachedConfig.setHideGroupOperations(entity.isHideGroupOperations());
        cachedConfig.setGroupPageProcessing(entity.isGroupPageProcessing());
        cachedConfig.setUserPageProcessing(entity.isUserPageProcessing());
        cachedConfig.setIgnorePermissionCheck(entity.isIgnorePermissionCheck());
        return cachedConfig;

    }

    /**
     * Inserts one record per call with no duplicate check on group name or space key.
     */
    @Override
    public CSUMBadGroupEntity createBadGroupEnt(String groupName, String spaceKey) {
        return fAo.create(CSUMBadGroupEntity.class, new DBParam("GROUP_NAME", groupName), new DBParam("SPACE_KEY",spaceKey));
    }

    /**
     * With null criteria deleteWithSQL applies no filter, so every bad-group row is removed;
     * flushAll then drops any cached values for them.
     */
    @Override
    public void deleteAllBadGroupEnts() {
        fAo.deleteWithSQL(CSUMBadGroupEntity.class,null);
        fAo.flushAll();
    }

    @Override
    public int getBadGroupCount() {
        return fAo.count(CSUMBadGroupEntity.class);
    }

    @Override
    public void deleteBadGroupEnt(CSUMBadGroupEntity ent) {
        fAo.delete(ent);
    }

    /**
     * The limit caps the result at size rows, and with no ordering the database decides which rows
     * those are.
     */
    @Override
    public CSUMBadGroupEntity[] getBadGroupEnts(int size) {
        return fAo.find(CSUMBadGroupEntity.class, Query.select().limit(size));
    }

    @Override public CSUMBadGroupEntity[] getAllBadGroupEnts() {
        return fAo.find(CSUMBadGroupEntity.class);
    }

    /**
     * Returns a single CSUMBadGroupToolStatus entity, creating it with status IDLE if none exists.
     * Only one of these is supposed to exist
     */
    @Override
    public CSUMBadGroupToolStatus getBadGroupToolStatus(){
        // find without a query returns rows in database order, so when more than one status row
        // exists, the first one returned wins.
        CSUMBadGroupToolStatus[] statusEnts = fAo.find(CSUMBadGroupToolStatus.class);
        if(statusEnts.length > 0){
            return statusEnts[0];
        }
        else{
            return fAo.create(CSUMBadGroupToolStatus.class, new DBParam("STATUS","IDLE"));
        }
    }

    /**
     * New tasks start in status "uploading", one of the three statuses queryRenameTaskForGroup
     * treats as active. SUBMITTED comes from the local clock via LocalDateTime.now, the same basis
     * deleteTasksSubmittedBefore compares against.
     */
    @Override
    public CSUMTaskEntity createTaskEntity(TaskType taskType, String spaceKey, String user) {
        return fAo.create(CSUMTaskEntity.class, new DBParam("STATUS","uploading"),new DBParam("TASK_TYPE", taskType.getName()),new DBParam("SPACE_KEY", spaceKey), new DBParam("INITIATING_USER",user), new DBParam("SUBMITTED", Timestamp.valueOf(LocalDateTime.now())));
    }

    @Override
    public CSUMTaskEntity getTaskEntity(String filePath) {
        return null;
    }

    @Override
    public CSUMTaskEntity getTaskEntity(int id) {
        return fAo.get(CSUMTaskEntity.class, id);
    }

    /**
     * Both lookups are exact matches on a single column with no ordering; an empty array means no
     * tasks match.
     */
    @Override public CSUMTaskEntity[] getTaskEntitiesForSpace(String spaceKey) {
        Query query = Query.select().where("SPACE_KEY = ?", spaceKey);
        return fAo.find(CSUMTaskEntity.class, query);
    }

    @Override
    public CSUMTaskEntity[] getTaskEntitiesForUser(String user) {
        Query query = Query.select().where("INITIATING_USER = ?", user);
        return fAo.find(CSUMTaskEntity.class, query);
    }

    /**
     * Deletes the task's file on disk before its row. If Files.delete throws an IOException, the
     * method exits before fAo.delete, so the row is kept. A task with no path, or whose file is
     * already gone, just has its row removed.
     */
    @Override
    public void delete(CSUMTaskEntity taskEntity) throws IOException {
        String path = taskEntity.getFilePath();
        if(path!=null){
            File related = new File(path);
            if(related.exists()) {
                Files.delete(related.toPath());
            }
        }
        fAo.delete(taskEntity);

    }

    /**
     * An IOException for one task is logged and the loop moves on, so that task's row survives
     * while the rest are deleted. Runtime exceptions are not caught and stop the loop.
     */
    @Override
    public void delete(CSUMTaskEntity[] taskEntities) {
        for(final CSUMTaskEntity taskEntity : taskEntities){
            try {
                delete(taskEntity);
            } catch (IOException e) {
                LOG.error(e);
            }
        }
    }

    @Override public void deleteTasksSubmittedBefore(LocalDateTime time)
    {
        // Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone, matching how
        // createTaskEntity stamps SUBMITTED. For example, passing now minus 7 days removes every
        // task submitted more than a week ago, together with its file.
        Timestamp since = Timestamp.valueOf(time);
        Query query = Query.select().where("SUBMITTED < ?", since);
        CSUMTaskEntity[] entities = fAo.find(CSUMTaskEntity.class, query);
        if(entities.length>0) {
            this.delete(entities);
        }
    }

    /**
     * Returns the first existing LDAP configuration when there is one; only an empty table gets a
     * new row filled with the placeholder values below and saved.
     */
    @Override
    public CSUMLdapConfigEntity createLdapConfig(){
        CSUMLdapConfigEntity[] o = fAo.find(CSUMLdapConfigEntity.class);
        CSUMLdapConfigEntity newConf;
        if(o.length==0){
            newConf = fAo.create(CSUMLdapConfigEntity.class);
            newConf.setHostname("activedirector");
            newConf.setBaseDN("DC=DEV,DC=EXAMPLE");
            newConf.setAdditionalUserDN("cn=Users");
            newConf.setObjectClass("user");
            newConf.setUsernameAttr("sAMAccountName");
            newConf.setUserFirstNameAttr("givenName");
            newConf.setUserLastNameAttr("sn");
            newConf.setUserDisplayNameAttr("displayName");
            newConf.setUserEmailAttr("mail");
            newConf.setObjectFilter("(mail=*)");
            newConf.setSearchTimeout(5000);
            newConf.setConnectionTimeout(1000);
            newConf.save();
        }
        else{
            newConf = o[0];
        }
        return newConf;
    }

    @Override
    public CSUMLdapConfigEntity[] getLdapConfigs(){
        return fAo.find(CSUMLdapConfigEntity.class);
    }

    @Override
    public CSUMLdapConfigEntity getLdapConfigById(int id) {
        return fAo.get(CSUMLdapConfigEntity.class, id);
    }

    /**
     * The id must exist, since a missing row gives null and the first setter then throws. Every
     * listed field, the password included, is overwritten with the bean's value even when that
     * value is null; the sort order is not copied and stays as stored. One save() writes all the
     * changes.
     */
    @Override
    public void updateLdapConfig(int id, LdapItemBean conf) {
        CSUMLdapConfigEntity e = getLdapConfigById(id);
        e.setAdditionalGroupDN(conf.getAdditionalGroupDN());
        e.setAdditionalParams(conf.getAdditionalParams());
        e.setAdditionalUserDN(conf.getAdditionalUserDN());
        e.setBaseDN(conf.getBaseDN());
        e.setConnectionTimeout(conf.getConnectionTimeout());
        e.setGroupMembershipAttr(conf.getGroupMembershipAttr());
        e.setHostname(conf.getHostname());
        e.setLdapConfigName(conf.getLdapConfigName());
        e.setObjectClass(conf.getObjectClass());
        e.setObjectFilter(conf.getObjectFilter());
        e.setPassword(conf.getPassword());
        e.setPort(conf.getPort());
        e.setResultsPerPage(conf.getResultsPerPage());
        e.setSearchTimeout(conf.getSearchTimeout());
        e.setTestLookupUsername(conf.getTestLookupUsername());
        e.setUsePagedResults(conf.isUsePagedResults());
        e.setUsernameAttr(conf.getUsernameAttr());
        e.setUserDisplayNameAttr(conf.getUserDisplayNameAttr());
        e.setUserEmailAttr(conf.getUserEmailAttr());
        e.setUserFirstNameAttr(conf.getUserFirstNameAttr());
        e.setUserLastNameAttr(conf.getUserLastNameAttr());
        e.setUsername(conf.getUsername());
        e.setUserPasswordAttr(conf.getUserPasswordAttr());
        e.setUserRDNAttr(conf.getUserRDNAttr());
        e.setUseSSL(conf.isUseSSL());
        e.setValidateOnSave(conf.getValidateOnSave());

        e.save();
    }

    @Override
    public void delete(CSUMLdapConfigEntity e) {
        fAo.delete(e);
    }

    /**
     * Fills a fresh DTO from the entity through DTObuilder.updateDto, so the caller gets a
     * separate object instead of the entity.
     */
    @Override
    public LdapDetailsDTO getLdapDto(CSUMLdapConfigEntity configEntitiy){
        LdapDetailsDTO dto = new LdapDetailsDTO();
        DTObuilder.updateDto(configEntitiy,dto);
        return dto;
    }

    /**
     * Unlike the no-argument overload, this always inserts a new row, and it also copies the
     * bean's sort order.
     */
    @Override
    public CSUMLdapConfigEntity createLdapConfig(LdapItemBean ldapItemBean) {
        CSUMLdapConfigEntity e = fAo.create(CSUMLdapConfigEntity.class);
        e.setSortOrder(ldapItemBean.getSortOrder());
        e.setAdditionalGroupDN(ldapItemBean.getAdditionalGroupDN());
        e.setAdditionalParams(ldapItemBean.getAdditionalParams());
        e.setAdditionalUserDN(ldapItemBean.getAdditionalUserDN());
        e.setBaseDN(ldapItemBean.getBaseDN());
        e.setConnectionTimeout(ldapItemBean.getConnectionTimeout());
        e.setGroupMembershipAttr(ldapItemBean.getGroupMembershipAttr());
        e.setHostname(ldapItemBean.getHostname());
        e.setLdapConfigName(ldapItemBean.getLdapConfigName());
        e.setObjectClass(ldapItemBean.getObjectClass());
        e.setObjectFilter(ldapItemBean.getObjectFilter());
        e.setPassword(ldapItemBean.getPassword());
        e.setPort(ldapItemBean.getPort());
        e.setResultsPerPage(ldapItemBean.getResultsPerPage());
        e.setSearchTimeout(ldapItemBean.getSearchTimeout());
        e.setTestLookupUsername(ldapItemBean.getTestLookupUsername());
        e.setUsePagedResults(ldapItemBean.isUsePagedResults());
        e.setUsernameAttr(ldapItemBean.getUsernameAttr());
        e.setUserDisplayNameAttr(ldapItemBean.getUserDisplayNameAttr());
        e.setUserEmailAttr(ldapItemBean.getUserEmailAttr());
        e.setUserFirstNameAttr(ldapItemBean.getUserFirstNameAttr());
        e.setUserLastNameAttr(ldapItemBean.getUserLastNameAttr());
        e.setUsername(ldapItemBean.getUsername());
        e.setUserPasswordAttr(ldapItemBean.getUserPasswordAttr());
        e.setUserRDNAttr(ldapItemBean.getUserRDNAttr());
        e.setUseSSL(ldapItemBean.isUseSSL());
        e.setValidateOnSave(ldapItemBean.getValidateOnSave());
        e.save();
        return e;
    }

    /**
     * Returns null when no configuration has configId. Otherwise a new row is created with every
     * connection and attribute field copied and the name prefixed, so "Main" becomes "Copy of
     * Main". The sort order is not copied.
     */
    @Override
    public CSUMLdapConfigEntity copyLdapConfig(int configId)
    {
        CSUMLdapConfigEntity toPopulate = null;
        CSUMLdapConfigEntity toCopy = getLdapConfigById(configId);
        if(toCopy!=null){
            toPopulate = fAo.create(CSUMLdapConfigEntity.class);
            toPopulate.setLdapConfigName("Copy of " + toCopy.getLdapConfigName());
            toPopulate.setHostname(toCopy.getHostname());
            toPopulate.setPort(toCopy.getPort());
            toPopulate.setUseSSL(toCopy.isUseSSL());
            toPopulate.setUsername(toCopy.getUsername());
            toPopulate.setPassword(toCopy.getPassword());
            toPopulate.setTestLookupUsername(toCopy.getTestLookupUsername());
            toPopulate.setBaseDN(toCopy.getBaseDN());
            toPopulate.setAdditionalUserDN(toCopy.getAdditionalUserDN());
            toPopulate.setAdditionalGroupDN(toCopy.getAdditionalGroupDN());
            toPopulate.setObjectClass(toCopy.getObjectClass());
            toPopulate.setObjectFilter(toCopy.getObjectFilter());
            toPopulate.setUsernameAttr(toCopy.getUsernameAttr());
            toPopulate.setGroupMembershipAttr(toCopy.getGroupMembershipAttr());
            toPopulate.setUserRDNAttr(toCopy.getUserRDNAttr());
            toPopulate.setUserFirstNameAttr(toCopy.getUserFirstNameAttr());
            toPopulate.setUserLastNameAttr(toCopy.getUserLastNameAttr());
            toPopulate.setUserDisplayNameAttr(toCopy.getUserDisplayNameAttr());
            toPopulate.setUserEmailAttr(toCopy.getUserEmailAttr());
            toPopulate.setUserPasswordAttr(toCopy.getUserPasswordAttr());
            toPopulate.setUsePagedResults(toCopy.getUsePagedResults());
            toPopulate.setResultsPerPage(toCopy.getResultsPerPage());
            toPopulate.setSearchTimeout(toCopy.getSearchTimeout());
            toPopulate.setConnectionTimeout(toCopy.getConnectionTimeout());
            toPopulate.setAdditionalParams(toCopy.getAdditionalParams());
            toPopulate.setValidateOnSave(toCopy.getValidateOnSave());
            toPopulate.save();
        }
        return toPopulate;
    }

    /**
     * Inserts without checking for an existing group of the same name; getDelegatedGroup(String)
     * later deletes any duplicates it finds.
     */
    @Override
    public CSUMDelegatedGroupEntity createDelegatedGroup(String groupName) {
        return fAo.create(CSUMDelegatedGroupEntity.class, new DBParam("GROUP_NAME", groupName));
    }

    /**
     * Both origin and authenticatedUser must be non-null, because equalsIgnoreCase and getName are
     * called on them. Each authorized user and group row is deleted and audited before the
     * delegated group itself, and the result is true when a lookup by the old ID afterwards finds
     * nothing.
     */
    @Override
    public boolean deleteDelegatedGroup(CSUMDelegatedGroupEntity dlgGroup, ConfluenceUser authenticatedUser, final String origin) {
        boolean deleted = false;
        String msg;
        CSUMOperationType deauthUserOperation;
        CSUMOperationType deauthGroupOperation;


        String dlgGroupName = dlgGroup.getGroupName();
        String authUserKey;
        String groupName;

        // Both child arrays are fetched before anything is deleted, while they can still be
        // reached through the parent entity.
        CSUMDlgGrpAuthUsrEntity[] authorizedUsers = dlgGroup.getAuthUsers();
        CSUMDlgGrpAuthGrpEntity[] authorizedGroups = dlgGroup.getAuthGroups();

        /*
         * delete user-related AuthUsers
         */
        for(CSUMDlgGrpAuthUsrEntity authUserEntity : authorizedUsers){
            // The user key is read before the row is deleted so the audit entry can record it as
            // the context user.
            authUserKey= authUserEntity.getUserKey();
            fAo.delete(authUserEntity);
            if(origin.equalsIgnoreCase(VIA_EVENT_LISTENER)) {
                msg = "Authorized user de-authorized by system";
                deauthUserOperation = CSUMOperationType.deauthUserBySystem;
            }
            else{
                msg = "Authorized user de-authorized";
                deauthUserOperation = CSUMOperationType.deauthorizeUser;
            }
            // Audit rows for removed users carry the delegated group as GROUP_NAME and no space;
            // the group loop below puts the authorized group's name in AUTH_GROUP instead.
            createAuditEntity(deauthUserOperation, CSUMAuditEventOutcome.success, null, dlgGroupName, authUserKey, authenticatedUser.getName(), msg, null,null);
            LOG.debug(msg);
        }

        /*
         * delete group-related AuthGroups
         */
        for(CSUMDlgGrpAuthGrpEntity authGroupEntity : authorizedGroups){
            fAo.delete(authGroupEntity);
            groupName = authGroupEntity.getGroupName();
            if (origin.equalsIgnoreCase(VIA_EVENT_LISTENER)) {
                msg = "Group de-authorized by system: " + groupName + " from dlg group: " + dlgGroupName;
                deauthGroupOperation = CSUMOperationType.deauthGroupBySystem;
            } else {
                msg = "Group de-authorized: " + groupName + " from dlg group: " + dlgGroupName;
                deauthGroupOperation = CSUMOperationType.deauthorizeGroup;
            }

            createAuditEntity(deauthGroupOperation, CSUMAuditEventOutcome.success, null, dlgGroupName, null, authenticatedUser.getName(), msg, null, groupName);
            LOG.debug(msg);
        }

        // The parent row is deleted only after all its authorization rows are gone.
        fAo.delete(dlgGroup);
        groupName = dlgGroup.getGroupName();
        CSUMOperationType removeDlgGroup;
        if (origin.equalsIgnoreCase(VIA_EVENT_LISTENER)) {
            msg = "Delegated group removed by system: " + groupName;
            removeDlgGroup = CSUMOperationType.removeDlgGroupBySys;
        } else {
            msg = "Delegated group removed: " + groupName;
            removeDlgGroup = CSUMOperationType.removeDelegatedGroup;
        }

        createAuditEntity(removeDlgGroup, CSUMAuditEventOutcome.success,null, groupName, null, authenticatedUser.getName(), msg, null, null);
        LOG.debug(msg);
        // getDelegatedGroup(int) returns whatever fAo.get returns for the old ID, and only a null
        // result counts as deleted.
        CSUMDelegatedGroupEntity verify = getDelegatedGroup(dlgGroup.getID());
        if (verify == null) {
            deleted = true;
        }

        return deleted;
    }

    /**
     * Goes through the name lookup, so a duplicated name triggers cleanup of the extra rows and a
     * DuplicateException rather than a true result.
     */
    @Override
    public boolean isDlgGroup(String groupName) throws DuplicateException {
        return getDelegatedGroup(groupName)!=null;
    }

    @Override
    public CSUMDelegatedGroupEntity[] getDelegatedGroups() {
        return fAo.find(CSUMDelegatedGroupEntity.class);
    }

    @Override
    public CSUMDelegatedGroupEntity getDelegatedGroup(int dlgGroupId){
        CSUMDelegatedGroupEntity matches = fAo.get(CSUMDelegatedGroupEntity.class, dlgGroupId);
        CSUMDelegatedGroupEntity ret = null;
        if(matches!=null){
            ret = matches;
        }
        return ret;
    }

    /**
     * Zero matches returns null and one match returns it. With more matches, index 0 is kept, the
     * rest are deleted through deleteDelegatedGroup with an empty origin, so user-driven audit
     * types are used, and then an exception is thrown instead of returning the survivor. For
     * example, three rows delete rows 1 and 2 and report "Deleted 2 duplicates". A repeated call
     * then returns the single remaining row.
     */
    @Override
    public CSUMDelegatedGroupEntity getDelegatedGroup(String name) throws DuplicateException {
        CSUMDelegatedGroupEntity entity = null;
        Query query = Query.select().where("GROUP_NAME = ?",name);
        CSUMDelegatedGroupEntity[] group = fAo.find(CSUMDelegatedGroupEntity.class,query);
        if(group.length==1){
            entity= group[0];
        }
        else if(group.length > 1) {
            for (int i = 1; i < group.length; i++)
            {
               // This relies on AuthenticatedUserThreadLocal having a user, because
               // deleteDelegatedGroup calls getName on it for each audit entry.
               deleteDelegatedGroup(group[i], AuthenticatedUserThreadLocal.get(), "");
            }

            throw new DuplicateException("Deleted "+ (group.length - 1)+" duplicates of delegated group " + name);
        }
        return entity;
    }

    /**
     * Two writes: the row is inserted with only USER_KEY, then linked to the delegated group found
     * by the bean's entity id and saved again. If no group has that id, the link is set to null.
     */
    @Override
    public CSUMDlgGrpAuthUsrEntity createDlgGrpAuthUser(DlgGroupBean groupBean, String userKey) {
        CSUMDlgGrpAuthUsrEntity ret = fAo.create(CSUMDlgGrpAuthUsrEntity.class, new DBParam("USER_KEY",userKey));
        CSUMDelegatedGroupEntity groupEntity = getDelegatedGroup(groupBean.getDlgGroupEntityId());
        ret.setGroup(groupEntity);
        ret.save();
        return ret;
    }

    @Override
    public void deleteDlgGrpAuthUser(CSUMDlgGrpAuthUsrEntity entity) {
        fAo.delete(entity);
    }

    /**
     * Unlike the delegated-group name lookup, duplicates here are only reported, not cleaned up.
     * The message is built from the first entity's toString.
     */
    @Override
    public CSUMDlgGrpAuthUsrEntity getDlgGrpAuthUserByKeyAndGroupId(UserKey userKey, int groupId) throws DuplicateException {
        String userKeyStr = userKey.getStringValue();
        Query query = Query.select().where("USER_KEY = ? AND GROUP_ID = ?",userKeyStr,groupId);
        CSUMDlgGrpAuthUsrEntity[] user = fAo.find(CSUMDlgGrpAuthUsrEntity.class, query);
        if(user.length > 1) {
            throw new DuplicateException(user[0] + "exists in the AUTH database more than once");
        }
        CSUMDlgGrpAuthUsrEntity ret;
        if(user.length==0){
            ret = null;
        }
        else{
            ret = user[0];
        }

        return ret;
    }


    /**
     * Returns every authorization row for that user key across all delegated groups; an empty
     * array means none.
     */
    @Override
    public CSUMDlgGrpAuthUsrEntity[] getDupAuthUsersByKey(String userKey){
        CSUMDlgGrpAuthUsrEntity[] user;
        Query query = Query.select().where("USER_KEY = ?",userKey);
        user = fAo.find(CSUMDlgGrpAuthUsrEntity.class, query);
        return user;
    }

    @Override
    public void delete(CSUMDlgGrpAuthUsrEntity authUserEntity) {
        fAo.delete(authUserEntity);
    }

    /**
     * Sets the GROUP_ID column directly at insert, whereas authorized users are linked afterwards
     * through setGroup.
     */
    @Override
    public CSUMDlgGrpAuthGrpEntity createDlgGrpAuthGrp(String groupName, int dlgGroupId) {
        return fAo.create(CSUMDlgGrpAuthGrpEntity.class, new DBParam("GROUP_NAME",groupName), new DBParam("GROUP_ID",dlgGroupId));
    }

    @Override
    public void deleteDlgGrpAuthGrp(CSUMDlgGrpAuthGrpEntity entity) {
        fAo.delete(entity);
    }

    /**
     * Returns null when no delegated group has that name, and an empty array when the group exists
     * but has no authorized groups. If the name is duplicated, only the first group's
     * authorizations are read.
     */
    @Override
    public CSUMDlgGrpAuthGrpEntity[] getDlgGrpAuthGrps(String dlgGroup)
    {
        CSUMDlgGrpAuthGrpEntity[] groups = null;
        CSUMDelegatedGroupEntity[] group;
        Query query = Query.select().where("GROUP_NAME = ?",dlgGroup);
        group = fAo.find(CSUMDelegatedGroupEntity.class, query);
        if(group.length>0){
            int groupId= group[0].getID();
            query = Query.select().where("GROUP_ID = ?", groupId);
            groups = fAo.find(CSUMDlgGrpAuthGrpEntity.class,query);
        }
        return groups;
    }

    /**
     * Matches on the authorized group's name across all delegated groups, so one group authorized
     * on two delegated groups also raises DuplicateException.
     */
    @Override
    public CSUMDlgGrpAuthGrpEntity[] getDlgGrpAuthGrp(String authGroup) throws DuplicateException {
        CSUMDlgGrpAuthGrpEntity[] group;
        Query query = Query.select().where("GROUP_NAME = ?",authGroup);
        group = fAo.find(CSUMDlgGrpAuthGrpEntity.class, query);
        if(group.length>1){
            throw new DuplicateException(group[0]+"exists in the AUTH database more than once");
        }
        return group;
    }

    /**
     * A null or empty name is rejected before any SQL runs. Otherwise one unquoted delete removes
     * every authorization row with that group name across all delegated groups, and a single audit
     * row follows. That row uses AuthenticatedUserThreadLocal.getUsername(), which must not be
     * null because createAuditEntity calls equalsIgnoreCase on it.
     */
    @Override
    public void deleteAuthorizedGroup(String groupName) {
        if (groupName == null || groupName.isEmpty())
            throw new IllegalArgumentException();
        else
        {
            fAo.deleteWithSQL(CSUMDlgGrpAuthGrpEntity.class,"GROUP_NAME = ?", groupName);
            String msg = "Group "+groupName+" was unauthorized by system";
            createAuditEntity(CSUMOperationType.deauthGroupBySystem, CSUMAuditEventOutcome.success, null, groupName, null, AuthenticatedUserThreadLocal.getUsername(), msg, null, groupName);
            LOG.debug(msg);
        }

    }

    /**
     * A delegated group matches when the user's key is authorized directly or the user belongs to
     * any authorized Confluence group. The set keeps each matched group once even when both tests
     * succeed, and the array order is not defined. The work is one child fetch per delegated group
     * plus one group lookup per authorized group.
     */
    @Override
    public CSUMDelegatedGroupEntity[] getDelegatedGroupsForUser(ConfluenceUser user) throws EntityException {
        Set<CSUMDelegatedGroupEntity> matchedDelegatedGroups = new HashSet<>();
        CSUMDelegatedGroupEntity[] allDlgGroups = getDelegatedGroups();
        for(CSUMDelegatedGroupEntity dlgGroupEntity :  allDlgGroups){
            CSUMDlgGrpAuthUsrEntity[] authUsers = dlgGroupEntity.getAuthUsers();
            for(CSUMDlgGrpAuthUsrEntity authUserEntity : authUsers){
                UserKey key = new UserKey(authUserEntity.getUserKey());
                if(key.equals(user.getKey())){
                    matchedDelegatedGroups.add(dlgGroupEntity);
                }
            }
            CSUMDlgGrpAuthGrpEntity[] authGroups = dlgGroupEntity.getAuthGroups();
            for(CSUMDlgGrpAuthGrpEntity authGroupEntity : authGroups){
                Group group = fGm.getGroup(authGroupEntity.getGroupName());
                // Authorized group names that no longer exist in Confluence return null from
                // getGroup and are skipped; an EntityException from GroupManager propagates to the
                // caller.
                if(group!=null && fGm.hasMembership(group, user)) {
                    matchedDelegatedGroups.add(dlgGroupEntity);
                }
            }
        }
        CSUMDelegatedGroupEntity[] groupEntityArr = new CSUMDelegatedGroupEntity[matchedDelegatedGroups.size()];
        matchedDelegatedGroups.toArray(groupEntityArr);
        return groupEntityArr;
    }

    /**
     * An unknown name leaves the array empty and group[0] throws ArrayIndexOutOfBoundsException;
     * when the name is duplicated, the first row's ID is returned.
     */
    @Override
    public int getDlgGroupId(String groupName) {
        Query query = Query.select().where("GROUP_NAME = ?",groupName);
        CSUMDelegatedGroupEntity[] group = fAo.find(CSUMDelegatedGroupEntity.class, query);
        return group[0].getID();
    }

    @Override
    public CSUMDlgGrpAuthUsrEntity[] getAllAuthUsers() {
        Query query = Query.select();
        return fAo.find(CSUMDlgGrpAuthUsrEntity.class, query);
    }

    @Override
    public CSUMDlgGrpAuthGrpEntity[] getAllAuthGroups() {
        Query query = Query.select();
        return fAo.find(CSUMDlgGrpAuthGrpEntity.class, query);
    }

    /**
     * Finds rename-transfer tasks in the space whose status is running, queued or uploading, and
     * whose original or new name is either argument. Renaming A to B therefore also matches an
     * active task that renamed B to C. The parameters bind in order: space key, task type name,
     * the three statuses, then original, new, original, new.
     */
    @Override
    public CSUMTaskEntity[] queryRenameTaskForGroup(String originalGroupName, String newGroupName, String spaceKey) {
        Query query = Query.select().where("SPACE_KEY = ? AND TASK_TYPE = ? AND ( STATUS = ? OR STATUS = ? OR STATUS = ? ) AND ( ORIGINAL_GROUP_NAME = ? OR ORIGINAL_GROUP_NAME = ? OR NEW_GROUP_NAME = ? OR NEW_GROUP_NAME = ? )",spaceKey, TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER.getName(), "running", "queued", "uploading", originalGroupName, newGroupName, originalGroupName, newGroupName);
        return fAo.find(CSUMTaskEntity.class, query);
    }

    /**
     * Reloads the task by id and flushes its cached field values, so the next getter on that
     * entity reads the stored row.
     */
    @Override public void flush(Class<CSUMTaskEntity> clazz, int id)
    {
        final CSUMTaskEntity e = fAo.get(clazz, id);
        fAo.flush(e);
    }
}
