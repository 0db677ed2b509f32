/*
 * Runs bulk group-membership tasks and group-rename tasks on a small background thread pool. The
 * membership tasks add or remove users listed in an uploaded CSV file. Each task's progress and
 * outcome are stored in a persisted task entity. Callers create the entity and call processTask,
 * which builds the task object and passes it to one of the two queueTask overloads; each overload
 * marks the entity queued, submits a job and records its Future in tracked under the entity ID.
 * The job sets the initiating user on the worker thread, marks the entity running, does the work
 * and writes a final status in a transaction. Uploaded files sit in a CSUM folder under the shared
 * home, named by filtered space key, hyphen and task ID.
 */
package com.jalvevik.confluence.csum.task;

import com.atlassian.activeobjects.spi.ContextClassLoaderThreadFactory;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.atlassian.user.search.page.Pager;
import com.jalvevik.confluence.csum.action.ICSUMDataDefs;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.CSUMTaskEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Spring component that implements DisposableBean, so when the context closes, destroy is called
 * and the worker pool is stopped.
 */
@Component
public class TaskManager implements DisposableBean {

    /**
     * Keys of the map built by getTaskInfo; sendNotification reads the INFO_MESSAGE entry from
     * that map to build the e-mail text.
     */
    private static final String INFO_TYPE = "type";
    private static final String INFO_USER = "user";
    private static final String INFO_FILENAME = "filename";
    private static final String INFO_ID = "id";
    private static final String INFO_STATUS = "status";
    private static final String INFO_MESSAGE = "message";
    private static final String INFO_SUBMITTED = "submitted";
    private static final String INFO_LAST_ACTIVITY = "last_activity";
    private static final String INFO_ORIGINAL_GROUP_NAME = "original_group_name";
    private static final String INFO_NEW_GROUP_NAME = "new_group_name";
    private static final String INFO_RENAME_SCOPE = "rename_scope";
    private static final String INFO_CLEAN_SPACE_PERMS_SCOPE = "clean_space_perms_scope";
    private static final String INFO_CLEAN_PAGE_PERMS_SCOPE = "clean_page_perms_scope";
    private static final String INFO_FINISHED = "finished";
    private static final String INFO_UNSUCCESSFUL_TOTAL = "unsuccessful";
    private static final String INFO_SUCCESSFUL_TOTAL = "successful";
    private static final String INFO_UNSUCCESSFUL_LIST = "unsuccessful_list";
    private static final String INFO_SUCCESSFUL_LIST = "successful_list";
    /**
     * Joins the filtered space key and the task ID in stored file names; for example, space key
     * "DEV" and task 42 give the file name "DEV-42".
     */
    private static final String HYPHEN = "-";
    /**
     * Name of the single folder, directly under the shared home, that getFileStorageDirectory
     * creates and uses for uploaded files.
     */
    private static final String CSUM = "CSUM";
    private static final Logger LOG = LoggerFactory.getLogger(TaskManager.class);
    /**
     * Captured once, when the class is initialised, from the thread that loads it; it is later
     * handed to every worker thread through the factory below and CSVThreadFactory.
     */
    private final static ClassLoader CLASS_LOADER = Thread.currentThread().getContextClassLoader();
    private final static ContextClassLoaderThreadFactory CONTEXT_CLASS_LOADER_THREAD_FACTORY = new ContextClassLoaderThreadFactory(CLASS_LOADER);
    private final UserManager fUserManager;
    private final TransactionTemplate fTxTemplate;
    private final GroupManager fGroupManager;
    private final SpaceGroupUtil fSpaceGroupUtil;
    private final CSVNotifyUser fCSVNotifyUser;
    private final I18nResolver fI18n;
    private final ICSUMActiveObjectService fAos;
    private final BootstrapManager fBootstrapManager;
    private final CSUMPermissionUtil fPermissionUtil;
    private final SpaceManager fSpaceManager;
    private final PageManager fPageManager;
    private final ContentPermissionManager fContentPermManager;
    /**
     * Stays null until the first getExecutor call, and shutdown sets it back to null, so a submit
     * after shutdown builds a fresh pool.
     */
    private ThreadPoolExecutor fExecutor;
    /**
     * Futures of submitted jobs keyed by task entity ID; an entry is put right after submit and
     * removed by the job's finally block or by cancelTask, and deleteTaskRecord only cancels IDs
     * present here.
     */
    private final ConcurrentMap<Integer, Future<?>> tracked = new ConcurrentHashMap<>();

    /**
     * Only stores the injected services; the ComponentImport ones are host application components,
     * the rest come from this plugin.
     */
    @Autowired
    public TaskManager(final @ComponentImport TransactionTemplate template,
                       final @ComponentImport GroupManager groupMgr,
                       final SpaceGroupUtil util,
                       final ICSUMActiveObjectService ao,
                       final @ComponentImport I18nResolver i18n,
                       final CSVNotifyUser csvNotifyUser,
                       final @ComponentImport BootstrapManager bm,
                       final @ComponentImport PageManager pageManager,
                       final CSUMPermissionUtil permissionUtil,
                       final @ComponentImport SpaceManager spaceManager,
                       final @ComponentImport ContentPermissionManager contentPermManager,
                       final @ComponentImport UserManager userManager) {
        fTxTemplate = template;
        fGroupManager = groupMgr;
        fSpaceGroupUtil = util;
        fAos=ao;
        fI18n = i18n;
        fCSVNotifyUser=csvNotifyUser;
        fBootstrapManager=bm;
        fPermissionUtil=permissionUtil;
        fSpaceManager=spaceManager;
        fPageManager=pageManager;
        fContentPermManager=contentPermManager;
        fUserManager=userManager;
    }

    /**
     * Creates the pool on first use: exactly two worker threads and a bounded queue of ten, so at
     * most two jobs run and ten wait. A thirteenth submit while all are busy makes AbortPolicy
     * throw RejectedExecutionException, which both queueTask overloads catch to mark the entity
     * rejected. allowCoreThreadTimeOut lets even the two core threads exit after 30 idle seconds.
     */
    private ThreadPoolExecutor getExecutor()
    {
        if (fExecutor == null)
        {
            fExecutor=new ThreadPoolExecutor(
                2,
                2,
                30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(10),
                new TaskManager.CSVThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy());
            fExecutor.allowCoreThreadTimeOut(true);
        }
        return fExecutor;
    }

    /**
     * Runs in its own transaction and marks the entity running with both started and latest
     * activity set to now; if the entity has already been deleted, nothing is written.
     */
    private void taskStarted(final int id)
    {
        LOG.debug("Task started: "+id);
        fTxTemplate.execute(() ->{
                     CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
                     if (taskEntity != null)
                     {
                         taskEntity.setStarted(Timestamp.valueOf(LocalDateTime.now()));
                         taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
                         taskEntity.setStatus("running");
                         taskEntity.save();
                     }
                     return null;
                    });
    }

    /**
     * Heartbeat: transferPagePermissions calls it every 20 pages, and canQueueRenameTask treats a
     * running task whose latest activity is 900 or more seconds old as stuck.
     */
    private void setTaskLastActivity(final int id)
    {
        LOG.debug("Task last activity updated: " + id+ "latest activity at:");
        fTxTemplate.execute(() -> {
                     CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
                     if (taskEntity != null)
                     {
                         taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
                         taskEntity.save();
                     }
                     return null;
                    });
    }

    /**
     * Picks the final status of a CSV task from the totals the task wrote. For example, 3
     * unsuccessful and 10 successful gives requires_attention; 0 and 5 gives success; 0 and 0
     * gives rejected. The finished and latest-activity times are set in every case, even when the
     * status stays cancelled.
     */
    private void csvTaskSuccess(final int id)
    {
        LOG.info("Task completed: "+id);
        fTxTemplate.execute(() -> {
                     CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
                     if (taskEntity != null)
                     {
                         taskEntity.setFinished(Timestamp.valueOf(LocalDateTime.now()));
                         taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
                         if (!taskEntity.getStatus().equals("cancelled")){
                             if (taskEntity.getUnsuccessfulTotal() > 0){
                                 taskEntity.setStatus("requires_attention");
                             }else{
                                 if (taskEntity.getSuccessfulTotal() > 0){
                                     taskEntity.setStatus("success");
                                 }else{
                                     LOG.error("File did not contain valid user/group values in CSV format, usually due to incorrect delimiter set. Task id: "+ id);
                                     taskEntity.setStatus("rejected");
                                 }
                             }
                         }
                         taskEntity.save();
                     }
                     return null;
                    });
    }

    /**
     * Stores either an i18n key with its arguments or, for any other exception, the exception's
     * localized message as plain text, and then marks the entity failure with finished and
     * latest-activity times.
     */
    private void taskFailure(final int id, final Exception e)
    {
        LOG.error("CSUM bulk task #"+id+" completed unsuccessfully: ", e);
        String msg;
        final String msgArgs;
        if (e instanceof CSVRecordLengthException) {
            msg="csum.bulk.upload.error.recordlength";
            // The two lengths are stored as "expected,actual"; for example, expected 3 and actual
            // 1 give "3,1", which getTaskMsgInfo splits back on the comma to fill the localized
            // message.
            msgArgs = StringUtils.join(new String[]{String.valueOf(((CSVRecordLengthException) e).getExpectedLength()), String.valueOf(((CSVRecordLengthException) e).getActualLength())}, ',');
        }
        else {
            msg=e.getLocalizedMessage();
            msgArgs=null;
        }

        fTxTemplate.execute(() -> {
            CSUMTaskEntity taskEntity=fAos.getTaskEntity(id);
            if (taskEntity != null)
            {
                taskEntity.setStatus("failure");
                taskEntity.setMessage(msg);
                // Arguments are only stored when present; without them, getTaskMsgInfo shows the
                // stored message as given instead of looking it up as a key.
                if (msgArgs != null && !msgArgs.isEmpty())
                    taskEntity.setMessageArgs(msgArgs);
                taskEntity.setFinished(Timestamp.valueOf(LocalDateTime.now()));
                taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
                taskEntity.save();
            }
            return null;
        });
    }

    /**
     * Marks a rename task failed in the same way as taskFailure, and in the same transaction turns
     * any audit record still queued into error.
     */
    private void groupRenameTaskFailure(final int id, final Exception e, CSUMAuditEntity groupCreated, CSUMAuditEntity groupDeleted)
    {
        LOG.error("CSUM bulk task #"+id+" completed unsuccessfully: ", e);
        final String msg=e.getLocalizedMessage();
        final String msgArgs=null;
        fTxTemplate.execute(() -> {
            CSUMTaskEntity taskEntity=fAos.getTaskEntity(id);
            if (taskEntity != null)
            {
                taskEntity.setStatus("failure");
                taskEntity.setMessage(msg);
                if (msgArgs != null && !msgArgs.isEmpty())
                    taskEntity.setMessageArgs(msgArgs);
                taskEntity.setFinished(Timestamp.valueOf(LocalDateTime.now()));
                taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
                taskEntity.save();
            }

            // Only records that are still queued change, so a step the job already marked success
            // keeps that outcome. For example, if the failure comes after the new group was
            // created, the create record stays success and the remove record becomes error.
            if(groupCreated.getEventOutcome().equals("queued")){
                groupCreated.setEventOutcome(String.valueOf(ICSUMActiveObjectService.CSUMAuditEventOutcome.error));
                groupCreated.save();
            }
            if(groupDeleted.getEventOutcome().equals("queued")){
                groupDeleted.setEventOutcome(String.valueOf(ICSUMActiveObjectService.CSUMAuditEventOutcome.error));
                groupDeleted.save();
            }
            return null;
        });
    }

    /**
     * Unlike csvTaskSuccess, no totals are checked; the status becomes success unless it is
     * already cancelled.
     */
    private void groupRenameTaskSuccess(final int id)
    {
        LOG.info("Task completed: "+id);
        fTxTemplate.execute(() -> {
            CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
            if (taskEntity != null)
            {
                taskEntity.setFinished(Timestamp.valueOf(LocalDateTime.now()));
                taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
                if (!taskEntity.getStatus().equals("cancelled")){
                    taskEntity.setStatus("success");
                }
                taskEntity.save();
            }
            return null;
        });
    }

    /**
     * Deletes the uploads of every task for the space, not just one, by matching the prefix
     * "key-". For example, for key "AB" the prefix "AB-" matches "AB-7" but not "ABC-7". An
     * IOException is logged and rethrown after any earlier files were already deleted.
     */
    public void deleteUploadedFilesForSpace(Space validSpace) throws IOException {
        String filteredSpaceKey = filterSpaceKeyForFilename(validSpace.getKey());
        File[] files;
        try {
            File fileStorageDirectory = this.getFileStorageDirectory();
            FileFilter fileFilter = file -> file.getName().startsWith(filteredSpaceKey + HYPHEN);
            files = fileStorageDirectory.listFiles(fileFilter);
            // listFiles returns null when the path is not a readable directory, so that case, like
            // an empty folder, deletes nothing.
            if (files != null && files.length > 0) {
                for (File fileToDelete : files) {
                    Files.deleteIfExists(fileToDelete.toPath());
                }
            }
        } catch (IOException e){
            LOG.error("Exception during deletion of old uploaded csv files", e);
            throw e;
        }
    }

    /**
     * Reads the whole file named "key-taskId" into memory; it returns null when the folder or that
     * file is missing.
     */
    public byte[] getLatestUploadedFile(Space validSpace, int taskId) throws IOException {
        byte[] ret = null;
        String filteredSpaceKey= filterSpaceKeyForFilename(validSpace.getKey());
        String fileNameToFind = filteredSpaceKey + HYPHEN + taskId;
        try {
            File fileStorageDirectory=this.getFileStorageDirectory();
            if (fileStorageDirectory.exists()){
                File matchingFile = new File(fileStorageDirectory, fileNameToFind);
                if(matchingFile.isFile()) {
                    ret = Files.readAllBytes(matchingFile.toPath());
                }
            }
        } catch (IOException e){
            LOG.error("Unable to find latest uploaded file", e);
            throw e;
        }
        return ret;
    }

    /**
     * Only builds the target path; nothing is written here. The call to getFileStorageDirectory
     * does create the CSUM folder if it is missing.
     */
    public File storeFileFromRequest (Space validSpace, int entityId) throws IOException {
        String filteredSpaceKey = filterSpaceKeyForFilename(validSpace.getKey());
        String fileName = filteredSpaceKey + HYPHEN + entityId;
        return new File(this.getFileStorageDirectory(), fileName);
    }

    /**
     * Keeps only characters for which Character.isLetterOrDigit is true, including non-ASCII
     * letters, so a key such as "~user1" becomes "user1" and cannot add path separators to a file
     * name.
     */
    private String filterSpaceKeyForFilename (String spaceKey){
        StringBuilder sb = new StringBuilder();
        for (char c : spaceKey.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Called from cancelTask; a null path is ignored. A failed delete marks the task failure only
     * when the current thread is not interrupted.
     */
    private void deleteLinkedFile (String filePath, int id){
        if (filePath != null){
            File file = new File(filePath);
            try {
                if (file.exists()){
                    Files.delete(file.toPath());
                }
            } catch (IOException e){
                LOG.error("Exception during delete of related task file", e);
                if (!Thread.currentThread().isInterrupted()) {
                    taskFailure(id, e);
                }
            }
        }
    }

    /**
     * Stops the pool gracefully and waits up to 20 seconds; after that, shutdownNow interrupts the
     * jobs still running. If this thread is interrupted while it waits, its interrupt flag is
     * restored.
     */
    private void shutdown()
    {
        if (fExecutor != null)
        {
            LOG.debug("Shutting down bulk operation file processor");
            fExecutor.shutdown();
            try
            {
                if (!fExecutor.awaitTermination(20, TimeUnit.SECONDS))
                {
                    LOG.warn("Bulk operation file processor took more than 20s to shutdown, killing all tasks");
                    fExecutor.shutdownNow();
                }
            } catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            finally
            {
                // Cleared even after an interrupt, so getExecutor can build a new pool later.
                fExecutor=null;
            }
        }
    }

    /**
     * Returns false if the query finds any task for these groups and space that is not running, or
     * a running one active in the last 900 seconds. A running task whose latest activity is 900 or
     * more seconds old is cancelled and marked failure and does not block; for example, 960
     * seconds idle is failed, while 300 seconds blocks. The loop checks every match, so all stale
     * ones are failed.
     */
    public boolean canQueueRenameTask(Space space, final String oldGroupName, final String newGroupName){
        boolean queueTask=true;
        CSUMTaskEntity[] existingTasks=fAos.queryRenameTaskForGroup(oldGroupName, newGroupName, space.getKey());
        for (final CSUMTaskEntity task : existingTasks){
            if (task.getStatus().equals("running")){
                // Both times are cut to whole seconds before they are compared.
                long lastActivity=task.getLatestActivity().getTime()/1000;
                long currentTime=System.currentTimeMillis()/1000;
                int fifteenMinutes=900;
                if (currentTime - lastActivity >= fifteenMinutes){
                    LOG.error("Task id: "+task.getID()+" has had no activity for at least 15 minutes. Failing task");
                    // cancelTask only sets cancelled when the task has no finished time; the
                    // status is then overwritten here with failure.
                    fTxTemplate.execute(() -> {
                                                cancelTask(task.getID());
                                                task.setStatus("failure");
                                                task.save();
                                                return null;
                                              });
                }
                else{
                    LOG.error("There is already a task running involving either or both the group(s) "+oldGroupName+" or "+newGroupName);
                    queueTask=false;
                }
            }
            else {
                LOG.error("There is already a task queued involving either or both the group(s) "+oldGroupName+" or "+newGroupName);
                queueTask = false;
            }
        }
        return queueTask;
    }

    /**
     * Creates the create-group and remove-group audit records as queued before submitting, using
     * the user on the calling thread. If the pool rejects the job, only the task entity becomes
     * rejected and both audit records stay queued.
     */
    public void queueTask (AbstractTask task, final CSUMTaskEntity taskEntity, final String oldGroupName, Space space, final String newGroupName, final String scope, final String cleanLocalSpacePerms, final String cleanLocalPagesPerms)
    {
        final int id = taskEntity.getID();
        taskEntity.setStatus("queued");
        taskEntity.save();
        CSUMAuditEntity groupCreatedAudit;
        CSUMAuditEntity groupDeletedAudit;


        groupCreatedAudit = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.createGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.queued, space, newGroupName, null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.renameGroup"),  null, null);
        groupDeletedAudit = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.queued, space, oldGroupName, null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.renameGroup"), null, null);

        try{
            final CSUMAuditEntity finalGroupDeletedAudit = groupDeletedAudit;
            final CSUMAuditEntity finalGroupCreatedAudit = groupCreatedAudit;


            Future<?> future=getExecutor().submit(() -> {
                try {
                    // The worker thread has no request user of its own, so the task's initiating
                    // user is set on it; pool threads are reused, so each job sets its own user.
                    AuthenticatedUserThreadLocal.set(task.getInitiatingUser());
                    task.setTxTemplate(fTxTemplate);
                    taskStarted(id);

                    long timeStart = System.currentTimeMillis();
                    Group originalGroup;
                    Group newRenamedGroup = null;
                    if (newGroupName != null){
                        // An existing target group is reused as it is, and its create audit record
                        // is not updated here.
                        if (fGroupManager.getGroup(newGroupName) == null){
                            newRenamedGroup = fGroupManager.createGroup(newGroupName);
                            fTxTemplate.execute(() -> {
                                finalGroupCreatedAudit.setEventOutcome(String.valueOf(ICSUMActiveObjectService.CSUMAuditEventOutcome.success));
                                finalGroupCreatedAudit.save();
                                return null;
                            });

                            // The new group is added to the space's group cache, and
                            // removeSpaceGroupFromCache removes the old one further down.
                            fSpaceGroupUtil.addSpaceGroupToCache(space,newGroupName);

                        }else{
                            newRenamedGroup = fGroupManager.getGroup(newGroupName);
                        }
                    }
                    // If the old group no longer exists, nothing is transferred or removed, and
                    // the task is still marked success when it is not interrupted.
                    originalGroup = fGroupManager.getGroup(oldGroupName);
                    if (originalGroup != null){
                        // Normalises the three scopes. The rename scope stays LOCAL only when it
                        // equals LOCAL, ignoring case, and anything else becomes GLOBAL. The
                        // cleanup scopes keep LOCAL or OFF as given, and anything else, including
                        // null, becomes GLOBAL. Later checks also ignore case.
                        String finalScopeVal = ICSUMDataDefs.RENAME_GROUP_SCOPES.GLOBAL.name();
                        if (scope != null && scope.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_SCOPES.LOCAL.name())){
                            finalScopeVal = scope;
                        }
                        String finalCleanSpaceScope = ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.GLOBAL.name();
                        if (cleanLocalSpacePerms != null && (cleanLocalSpacePerms.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.LOCAL.name()) || cleanLocalSpacePerms.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.OFF.name()) )){
                            finalCleanSpaceScope = cleanLocalSpacePerms;
                        }
                        String finalCleanPageScope = ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.GLOBAL.name();
                        if (cleanLocalPagesPerms != null && (cleanLocalPagesPerms.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.LOCAL.name()) || cleanLocalPagesPerms.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.OFF.name()))){
                            finalCleanPageScope = cleanLocalPagesPerms;
                        }
                        // Permissions are moved first, while the old group still exists, because
                        // the local filter looks it up. Members are copied next, then removed, and
                        // only then is the old group deleted.
                        transferPermissionsFromOldGroupToNew(oldGroupName,newRenamedGroup, id, finalScopeVal, space, finalCleanSpaceScope, finalCleanPageScope);
                        copyMembersFromOldGroupToNewGroup(originalGroup, newRenamedGroup);
                        removeMembersFromOldGroup(originalGroup);


                        fGroupManager.removeGroup(originalGroup);
                        fSpaceGroupUtil.removeSpaceGroupFromCache(space,oldGroupName);

                        // The remove audit is marked success only after the old group has been
                        // removed and dropped from the cache.
                        fTxTemplate.execute(() -> {
                            finalGroupDeletedAudit.setEventOutcome(String.valueOf(ICSUMActiveObjectService.CSUMAuditEventOutcome.success));
                            finalGroupDeletedAudit.save();
                            return null;
                        });
                    }
                    long timeEnd = System.currentTimeMillis();
                    long duration = timeEnd - timeStart;
                    LOG.debug("time taken: " + duration + "ms");
                    // A job interrupted by cancelTask or shutdownNow skips this, so a cancelled
                    // status is not replaced with success.
                    if(!Thread.currentThread().isInterrupted()){
                        groupRenameTaskSuccess(id);
                    }
                }
                catch (EntityException e) {
                    LOG.error("Entity Exception: "+e);
                    groupRenameTaskFailure(id, e, finalGroupCreatedAudit, finalGroupDeletedAudit);
                }
                catch (Exception e){
                    LOG.error("Exception: "+e);
                    groupRenameTaskFailure(id, e, finalGroupCreatedAudit, finalGroupDeletedAudit);
                }
                finally{
                    // Runs for every outcome, so a finished job no longer counts as tracked for
                    // deleteTaskRecord.
                    tracked.remove(id);
                }
            });
            // Put after submit returns.
            tracked.put(id,future);
            LOG.debug("number of tasks currently tracked: "+tracked.size());

        }catch (RejectedExecutionException e){
            taskEntity.setStatus("rejected");
            taskEntity.save();
        }
    }

    /**
     * Walks the old group's member names and adds each one that still resolves to a user to the
     * new group; names with no user are skipped.
     */
    private void copyMembersFromOldGroupToNewGroup(Group originalGroup, Group newRenamedGroup) throws EntityException {
        if (originalGroup != null) {
            Pager<String> memberPager = fGroupManager.getMemberNames(originalGroup);
            for (final String userStr : memberPager) {
                User user = fUserManager.getUser(userStr);
                if (user != null) {
                    fGroupManager.addMembership(newRenamedGroup, user);
                }
            }
        }
    }

    /**
     * Uses the same walk as the copy, removing each resolved user from the old group before the
     * group itself is deleted.
     */
    private void removeMembersFromOldGroup(Group originalGroup) throws EntityException {
        if (originalGroup != null) {
            Pager<String> memberPager = fGroupManager.getMemberNames(originalGroup);
            for (final String userStr : memberPager) {
                User user = fUserManager.getUser(userStr);
                if (user != null) {
                    fGroupManager.removeMembership(originalGroup, user);
                }
            }
        }
    }

    /**
     * Copies the old group's space permissions to the new group, limited to the current space when
     * scope is LOCAL, then handles page permissions, then cleans up. Cleanup OFF removes nothing,
     * LOCAL removes only the current space's old permissions, and GLOBAL removes all of them. For
     * example, with permissions in spaces A and B, current space A, LOCAL scope and GLOBAL
     * cleanup, the new group gets A's permissions and both A's and B's old ones are removed.
     */
    private void transferPermissionsFromOldGroupToNew(String oldGroupName, Group renamedGroup, int id, String scope, Space space, String cleanLocalSpacePerms, String cleanLocalPagesPerms) throws EntityException {
        try {
            List<SpacePermission> oldPermissions = fPermissionUtil.getPermissions(oldGroupName);

            List<SpacePermission> oldPermissionsFiltered = oldPermissions;
            boolean permissionsFiltered = false;
            if (scope.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_SCOPES.LOCAL.name())){
                oldPermissionsFiltered = removeSpacePermissionsNotForLocalSpace(oldPermissions, oldGroupName, space);
                permissionsFiltered = true;
            }
            assignGroupPermissions(oldPermissionsFiltered, renamedGroup);
            boolean localTransfer = false;
            if (scope.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_SCOPES.LOCAL.name())) {
                localTransfer = true;
            }
            transferPagePermissions(space, oldGroupName, renamedGroup, id, localTransfer, cleanLocalPagesPerms);
            if (!cleanLocalSpacePerms.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.OFF.name())){
                if (cleanLocalSpacePerms.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.LOCAL.name())){
                    if (!permissionsFiltered){
                        // Filtering is only done here when the transfer was GLOBAL; otherwise the
                        // list filtered earlier is reused.
                        oldPermissionsFiltered = removeSpacePermissionsNotForLocalSpace(oldPermissions, oldGroupName, space);
                    }
                    removeGroupPermissions(oldPermissionsFiltered);
                }
                else if (cleanLocalSpacePerms.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.GLOBAL.name())){
                    removeGroupPermissions(oldPermissions);
                }
            }
        }
        catch (Exception e){
            // Logs and rethrows, so the job's catch records the failure and later steps such as
            // member copying do not run.
            LOG.error("Problem transferring Space/Page/Content permissions from Group: " + oldGroupName + " to renamed Group" + renamedGroup + "Task id: " + id);
            throw e;
        }
    }

    /**
     * Keeps only permissions whose space key equals the current one, ignoring case, so space-less
     * global permissions are dropped. If the old group cannot be found or space is null, the input
     * list is returned unchanged.
     */
    private List<SpacePermission> removeSpacePermissionsNotForLocalSpace (List<SpacePermission> permissions, String oldGroupName, Space space) throws EntityException {
        try{
            Group oldGroup = fGroupManager.getGroup(oldGroupName);
            if (oldGroup != null){
                if (space != null){
                    List<SpacePermission> finalPermissionsList = new ArrayList<>();
                    for (SpacePermission permission : permissions){
                        Space permissionsSpace = permission.getSpace();
                        if (permissionsSpace != null){
                            if (permissionsSpace.getKey().equalsIgnoreCase(space.getKey()))
                            {
                                finalPermissionsList.add(permission);
                            }
                        }
                    }
                    permissions = finalPermissionsList;
                }
            }
        }
        catch (EntityException e){
            LOG.error("Couldn't find original Group: " + oldGroupName);
            throw e;
        }
        return permissions;
    }

    /**
     * For each old permission with a space, builds the same permission type for the new group. It
     * is saved in its own transaction only when the new group's current list does not already
     * contain an equal permission. Re-runs, or merges into an existing group, therefore do not add
     * duplicates. Permissions with no space are not copied.
     */
    private void assignGroupPermissions(List<SpacePermission> origPermissions, Group renamed) {
        for (SpacePermission anOldPermission: origPermissions){
            SpacePermission newPermission = SpacePermission.createGroupSpacePermission(anOldPermission.getType(), anOldPermission.getSpace(), renamed.getName());
            Space oldGroupsSpace = anOldPermission.getSpace();
            if (oldGroupsSpace != null){
                List<SpacePermission> groupRenamedToPermissions = fPermissionUtil.getPermissions(renamed.getName());
                if (!groupRenamedToPermissions.contains(newPermission)){
                    fTxTemplate.execute(() -> {
                        fPermissionUtil.savePermission(newPermission);
                        return null;
                    });
                }
            }
        }
    }

    /**
     * Each removal is its own transaction, so if one fails, the removals before it stay done.
     */
    private void removeGroupPermissions (List<SpacePermission> origPermissions) {
        for (SpacePermission anOldPermission : origPermissions) {
            fTxTemplate.execute(() -> {
                fPermissionUtil.removePermission(anOldPermission);
                return null;
            });
        }
    }

    /**
     * Visits every space, working on one when it is the current space, when the transfer is
     * global, or when cleanup is GLOBAL. Inside that space, adding happens only for the current
     * space or a global transfer. Removing happens only when cleanup is not OFF, for the current
     * space or under GLOBAL cleanup. For example, a LOCAL transfer with LOCAL cleanup touches only
     * the current space, while LOCAL with GLOBAL cleanup visits other spaces only to remove
     * entries.
     */
    private void transferPagePermissions(Space currentSpace, String oldGroupName,Group newGroup, final int id, boolean localTransfer, String removalScope){
        List<Space> allSpaces = fSpaceManager.getAllSpaces();
        for (Space space :allSpaces){
            if (space.getKey().equalsIgnoreCase(currentSpace.getKey()) || (!localTransfer) || removalScope.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.GLOBAL.name())){
                List<Page> currentPages=fPageManager.getPages(space,true);
                int pageCount = 0;
                for (Page page : currentPages){
                    fTxTemplate.execute(() -> {
                        // The page is looked up again by space key and title inside each
                        // transaction, and a page no longer found that way is skipped.
                        Page pageToChange = fPageManager.getPage(space.getKey(), page.getTitle());
                        if (pageToChange != null){
                            if (space.getKey().equalsIgnoreCase(currentSpace.getKey()) || (!localTransfer)){
                                assignPagePermissions(oldGroupName, newGroup, pageToChange, "View");
                                assignPagePermissions(oldGroupName, newGroup, pageToChange, "Edit");
                                assignPagePermissions(oldGroupName, newGroup, pageToChange, "Share");
                            }
                            if (!removalScope.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.OFF.name())) {
                                if (space.getKey().equalsIgnoreCase(currentSpace.getKey()) || removalScope.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.GLOBAL.name())){
                                    removePagePermissions(oldGroupName, pageToChange, "View");
                                    removePagePermissions(oldGroupName, pageToChange, "Edit");
                                    removePagePermissions(oldGroupName, pageToChange, "Share");
                                }
                            }
                        }
                        return null;
                    });

                    // The counter restarts for each space, so a heartbeat is written after every
                    // 20 pages of one space; a space with 19 pages writes none.
                    if (++pageCount == 20){
                        setTaskLastActivity(id);
                        pageCount=0;
                    }
                }
            }
        }
    }

    /**
     * For one permission type, adds a single entry for the new group only if the page has an entry
     * for the old group and none for the new group yet. A page with no set of that type is left
     * alone.
     */
    private void assignPagePermissions(String oldGroupName, Group newGroup, Page page, String permission) {
        boolean permissionAlreadyExists = false;
        ContentPermissionSet permissionSet = page.getContentPermissionSet(permission);
        if (permissionSet != null) {
            for (ContentPermission contentPermission : permissionSet){
                if (contentPermission.isGroupPermission() && contentPermission.getGroupName().equals(newGroup.getName())){
                    permissionAlreadyExists=true;
                    break;
                }
            }
            if (!permissionAlreadyExists){
                for (ContentPermission contentPermission : permissionSet){
                    if (contentPermission.isGroupPermission() && contentPermission.getGroupName().equals(oldGroupName)){
                        page.addPermission(ContentPermission.createGroupPermission(permission, newGroup.getName()));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Collects at most one entry for the old group, because the loop stops at the first match. It
     * removes that entry through the content permission manager after the loop, so the set is not
     * changed while it is being iterated.
     */
    private void removePagePermissions(String oldGroupName, Page page, String permission){
        List<ContentPermission> toRemove = new ArrayList<>();
        ContentPermissionSet permissionSet = page.getContentPermissionSet(permission);
        if (permissionSet != null) {
            for (ContentPermission contentPermission : permissionSet){
                if (contentPermission.isGroupPermission() && contentPermission.getGroupName().equals(oldGroupName)){
                    toRemove.add(contentPermission);
                    break;
                }
            }
        }
        for (ContentPermission perm : toRemove){
            fContentPermManager.removeContentPermission(perm);
        }
    }

    /**
     * Marks the entity queued and submits a job that sets the user, transaction template and
     * delimiter on the task, marks it running and runs it. Each exception type is recorded with
     * taskFailure and its own log message.
     */
    public void queueTask(AbstractTask task, final CSUMTaskEntity taskEntity, final char delimiter)
    {
        final int id=taskEntity.getID();
        taskEntity.setStatus("queued");
        taskEntity.save();

        try
        {
            Future<?> future=getExecutor().submit(() -> {
                try
                {
                    AuthenticatedUserThreadLocal.set(task.getInitiatingUser());
                    task.setTxTemplate(fTxTemplate);
                    task.setDelimiter(delimiter);
                    taskStarted(id);
                    task.run(id);
                } catch (CSVRecordLengthException e) {
                taskFailure(id, e);
                LOG.error("CSV record length exception caught for task id: " + id + ". This could be due to CSV record size or delimiter. Exception: " + e);
                } catch (EntityException e) {
                    taskFailure(id, e);
                    LOG.error("Entity exception caught for task id: " + id + ". This may be due to a group or user(s) not being found. Exception: " + e);
                } catch (AuthorizationException e) {
                    taskFailure(id, e);
                    LOG.error("Authorization exception caught for task id: " + id + ". This could be due to initiating user not being authorized to add/remove users. Exception: " + e);
                } catch (Exception e) {
                    taskFailure(id, e);
                    LOG.error("Unhandled exception occurred during running of CSUM task. Task id: " + id, e);
                } finally
                {
                    // Reloads the entity so that a failure written during the run is seen and not
                    // replaced by a success status.
                    CSUMTaskEntity currentEntity = fAos.getTaskEntity(id);
                    if (currentEntity != null && !currentEntity.getStatus().equalsIgnoreCase("failure")){
                        // If the thread's interrupt flag is still set, as after cancelTask or
                        // shutdownNow, the task ends as failure with "Cannot end task" instead of
                        // taking a status from its totals.
                        if (!Thread.currentThread().isInterrupted()){
                            csvTaskSuccess(id);
                        }else{
                            taskFailure(id, new IllegalStateException("Cannot end task"));
                        }
                    }
                    // The notification is sent whatever the outcome, whenever the task was created
                    // with willNotify set.
                    if (task.willNotify())
                    {
                        sendNotification(id, task.getSpace());
                    }
                    tracked.remove(id);
                }
            });
            tracked.put(id, future);
            LOG.debug("number of tasks currently tracked: " + tracked.size());
        }
        catch (RejectedExecutionException e) {
            LOG.error("Rejected execution exception when attempting to create and queue this task. Task id: " + taskEntity.getID() + ". Exception: " + e);
            taskEntity.setStatus("rejected");
            taskEntity.save();
        }
    }

    /**
     * Sends the e-mail inside a transaction, with the message text taken from getTaskInfo, which
     * turns a stored i18n key and its arguments into localized text.
     */
    private void sendNotification(final int id, final Space space)
    {
        fTxTemplate.execute(()->{
            fCSVNotifyUser.sendNotificationEmail(id, space, getTaskInfo(id).get(INFO_MESSAGE).toString());
            return null;
        });
    }

    /**
     * Only ADD_GROUP_MEMBERS and REMOVE_GROUP_MEMBERS are queued, and only when the calling thread
     * has an authenticated user; otherwise nothing is queued but the entity ID is still returned.
     */
    public Integer processTask(TaskType taskType, Space space, char delimiter, boolean willNotify, CSUMTaskEntity taskEntity) {
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        if (currentUser != null) {
            if (taskType.equals(TaskType.ADD_GROUP_MEMBERS)) {
                AddUsersTask addUsersTask = new AddUsersTask(
                    taskEntity.getFilePath(),
                    currentUser,
                    space,
                    fGroupManager,
                    fSpaceGroupUtil,
                    fAos,
                    willNotify);
                queueTask(addUsersTask, taskEntity, delimiter);
            } else if (taskType.equals(TaskType.REMOVE_GROUP_MEMBERS)) {
                RemoveUsersTask removeUsersTask = new RemoveUsersTask(taskEntity.getFilePath(), currentUser, space, fGroupManager, fSpaceGroupUtil, fAos, willNotify);
                queueTask(removeUsersTask, taskEntity, delimiter);
            }
        }
        return taskEntity.getID();
    }

    /**
     * Only GROUP_RENAME_PERMISSIONS_TRANSFER is queued; the user is passed in and not read from
     * the calling thread.
     */
    public Integer processTask(TaskType taskType, Space space, String oldGroupName, CSUMTaskEntity taskEntity, String newGroupName, ConfluenceUser currentUser, String scope, String cleanLocalSpacePerms, String cleanLocalPagesPerms) {
        if (taskType.equals(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER)) {
            GroupRenameTask groupRenameTask = new GroupRenameTask(currentUser, space);
            queueTask(groupRenameTask, taskEntity, oldGroupName, space, newGroupName, scope, cleanLocalSpacePerms, cleanLocalPagesPerms);
        }
        return taskEntity.getID();
    }

    public void destroy()
    {
        shutdown();
    }

    /**
     * A tracked task is cancelled first, which also deletes its uploaded file if the task has not
     * finished; the entity row is then deleted whether or not it was tracked.
     */
    public void deleteTaskRecord(final int id) throws IOException {
        Future<?> future = tracked.get(id);
        if (future != null) {
            cancelTask(id);
        }
        CSUMTaskEntity taskEntity=fAos.getTaskEntity(id);
        if (taskEntity != null)
        {
            fAos.delete(taskEntity);
        }
    }

    /**
     * cancel(true) interrupts a running job or keeps a waiting one from starting. The entity is
     * looked up even when nothing is tracked, and only a task without a finished time is marked
     * cancelled and has its file deleted; finished tasks keep their status.
     */
    public void cancelTask(final int id) {
        fTxTemplate.execute(() -> {
                                      Future<?> trackedFuture=tracked.get(id);
                                      if (trackedFuture!=null && !trackedFuture.isCancelled())
                                      {
                                          trackedFuture.cancel(true);
                                          LOG.info("CSUM bulk task cancelled: "+id);
                                          tracked.remove(id);
                                      }

                                      CSUMTaskEntity taskEntity=fAos.getTaskEntity(id);
                                      if (taskEntity!=null && taskEntity.getFinished() == null)
                                      {
                                          taskEntity.setStatus("cancelled");
                                          taskEntity.save();
                                          deleteLinkedFile(taskEntity.getFilePath(), taskEntity.getID());
                                      }

                                      return null;
                                    });
    }

    /**
     * A null space gives an empty array and no query is made.
     */
    public CSUMTaskEntity[] getTaskRecords (final Space validSpace)
    {
        if (validSpace != null){
            return fAos.getTaskEntitiesForSpace(validSpace.getKey());
        }
        return new CSUMTaskEntity[]{};
    }

    /**
     * Flattens the entity into string-keyed values for callers. Null text fields become "",
     * timestamps become strings, and user lists are trimmed; an unknown ID gives an empty map.
     */
    public Map<String,Object> getTaskInfo (final int id)
    {
        Map<String,Object> info = new HashMap<>();
        CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
        if (taskEntity != null){
            info.put(INFO_TYPE, taskEntity.getTaskType());
            info.put(INFO_USER, taskEntity.getInitiatingUser());
            info.put(INFO_FILENAME, taskEntity.getFilename());
            info.put(INFO_ID, taskEntity.getID());
            info.put(INFO_STATUS, taskEntity.getStatus());
            String taskMsg = taskEntity.getMessage();
            getTaskMsgInfo(info, taskEntity, taskMsg);
            info.put(INFO_ORIGINAL_GROUP_NAME, taskEntity.getOriginalGroupName() != null ? taskEntity.getOriginalGroupName() : "");
            info.put(INFO_NEW_GROUP_NAME, taskEntity.getNewGroupName() != null ? taskEntity.getNewGroupName() : "");
            info.put(INFO_RENAME_SCOPE, taskEntity.getRenameScope() != null ? taskEntity.getRenameScope() : "");
            info.put(INFO_CLEAN_SPACE_PERMS_SCOPE, taskEntity.getCleanSpacePermsScope() != null ? taskEntity.getCleanSpacePermsScope() : "");
            info.put(INFO_CLEAN_PAGE_PERMS_SCOPE, taskEntity.getCleanPagePermsScope() != null ? taskEntity.getCleanPagePermsScope() : "");
            info.put(INFO_SUBMITTED, taskEntity.getSubmitted() != null ? taskEntity.getSubmitted().toString() : "");
            info.put(INFO_LAST_ACTIVITY, taskEntity.getLatestActivity() != null ? taskEntity.getLatestActivity().toString() : "");
            info.put(INFO_FINISHED, taskEntity.getFinished() != null ? taskEntity.getFinished().toString() : "");

            info.put(INFO_SUCCESSFUL_TOTAL, taskEntity.getSuccessfulTotal());
            info.put(INFO_SUCCESSFUL_LIST, taskEntity.getSuccessfulUsers() != null ? taskEntity.getSuccessfulUsers().trim() : "");
            info.put(INFO_UNSUCCESSFUL_TOTAL, taskEntity.getUnsuccessfulTotal());
            info.put(INFO_UNSUCCESSFUL_LIST, taskEntity.getUnsuccessfulUsers() != null ? taskEntity.getUnsuccessfulUsers().trim() : "");
        }
        return info;
    }

    /**
     * A message with stored arguments is treated as an i18n key, its arguments are split on
     * commas, and the resolved text is HTML-unescaped. For example, the key
     * csum.bulk.upload.error.recordlength with "3,1" gives the localized text with 3 and 1 filled
     * in. Without arguments, the message is used as stored, and a null message gives "".
     */
    private void getTaskMsgInfo(Map<String, Object> info, CSUMTaskEntity taskEntity, String taskMsg) {
        if (taskMsg != null) {
            String args=taskEntity.getMessageArgs();
            if (args != null) {
                String msg=fI18n.getText(taskMsg, args.split(","));
                info.put(INFO_MESSAGE, StringEscapeUtils.unescapeHtml4(msg));
            } else {
                info.put(INFO_MESSAGE, taskMsg);
            }
        } else {
            info.put(INFO_MESSAGE, "");
        }
    }

    /**
     * getExecutor creates a new factory for each pool, so thread numbering restarts at 1 after a
     * shutdown.
     */
    private static class CSVThreadFactory implements ThreadFactory
    {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r)
        {
            // Threads come from the context class loader factory, so each one gets the class
            // loader captured when this class was initialised.
            Thread t = CONTEXT_CLASS_LOADER_THREAD_FACTORY.newThread(r);
            // We set the name of these threads to something useful
            t.setName("CSUM-CSV-Processor-" + threadNumber.getAndIncrement());
            return t;
        }
    }

    /**
     * Files.createDirectory creates only this last folder, so the shared home must already exist,
     * and an IOException is thrown if the folder cannot be created.
     */
    private File getFileStorageDirectory() throws IOException {
        File location = new File(fBootstrapManager.getSharedHome(), CSUM);
        if(!location.exists()){
            Files.createDirectory(location.toPath());
        }
        return location;
    }
}
