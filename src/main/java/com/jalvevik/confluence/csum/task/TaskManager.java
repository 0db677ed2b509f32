/*
 * Runs two kinds of background job for a space on a small thread pool: bulk CSV membership jobs,
 * and group renames that carry permissions and members over to a new group. Each job's progress is
 * kept in a persisted task entity. Callers start a job through processTask, which builds the
 * concrete task and passes it to one of the two queueTask overloads. Each overload saves the
 * entity as "queued", submits a worker lambda to the executor, and keeps the returned Future in
 * tracked. The worker's finally block or cancelTask removes that Future again. Workers move the
 * entity to "running" and then to a final status through the private status helpers. Uploaded
 * files sit in a CSUM folder under the shared home and are named from the filtered space key, a
 * hyphen and the task id. The executor is created on first use and shut down by destroy.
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
import com.atlassian.confluence.user.UserAccessor;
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
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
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
 * Registered as a Spring component; through DisposableBean, Spring calls destroy when the bean is
 * disposed, which stops the worker pool.
 */
@Component
public class TaskManager implements DisposableBean {

    /**
     * Keys of the map that getTaskInfo builds; sendNotification reads the literal key "message",
     * which matches INFO_MESSAGE, so the two must stay equal.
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
     * Separates the filtered space key from the task id in stored file names, so space key "DEV"
     * and task 42 give the file name "DEV-42".
     */
    private static final String HYPHEN = "-";
    private static final String CSUM = "CSUM";

    private static final Logger LOG = LoggerFactory.getLogger(TaskManager.class);

    /**
     * Captured once, when the class is initialised, and passed to the thread factory that
     * CSVThreadFactory delegates to, so every pool thread is built from this loader rather than
     * from whatever thread happens to submit work.
     */
    private static final ClassLoader CLASS_LOADER = Thread.currentThread().getContextClassLoader();
    private static final ContextClassLoaderThreadFactory CONTEXT_CLASS_LOADER_THREAD_FACTORY = new ContextClassLoaderThreadFactory(CLASS_LOADER);

    private final UserManager fUserManager;

    private final UserAccessor fUserAccessor;

    private final TransactionTemplate fTxTemplate;

    private final GroupManager fGroupManager;

    private final SpaceGroupUtil fSpaceGroupUtil;

    private final CSVNotifyUser fCSVNotifyUser;

    private final I18nResolver fI18n;

    private final ICSUMActiveObjectService fAos;

    private final ICSUMCacheManager fCacheManager;

    private final BootstrapManager fBootstrapManager;

    private final CSUMPermissionUtil fPermissionUtil;

    private final SpaceManager fSpaceManager;

    private final PageManager fPageManager;

    private final ContentPermissionManager fContentPermManager;


    /**
     * Left null until getExecutor first needs it, and set back to null by shutdown, so a later
     * submission would build a fresh pool.
     */
    private ThreadPoolExecutor fExecutor;


    /**
     * Maps a task id to the Future of its submitted work. An entry is added just after submit
     * returns and removed either in the worker's finally block or by cancelTask. deleteTaskRecord
     * and cancelTask look ids up here to interrupt work that is still pending.
     */
    private final ConcurrentMap<Integer, Future<?>> tracked = new ConcurrentHashMap<>();

    @Autowired
    public TaskManager(@ComponentImport final TransactionTemplate template,
                       @ComponentImport final GroupManager groupMgr,
                       final SpaceGroupUtil util,
                       final ICSUMActiveObjectService ao,
                       @ComponentImport final I18nResolver i18n,
                       final CSVNotifyUser csvNotifyUser,
                       @ComponentImport final BootstrapManager bm,
                       @ComponentImport final PageManager pageManager,
                       final CSUMPermissionUtil permissionUtil,
                       @ComponentImport final SpaceManager spaceManager,
                       final ICSUMCacheManager cacheManager,
                       @ComponentImport final ContentPermissionManager contentPermManager,
                       @ComponentImport final UserManager userManager,
                       @ComponentImport final UserAccessor userAccessor) {
        fTxTemplate = template;
        fGroupManager = groupMgr;
        fSpaceGroupUtil = util;
        fAos = ao;
        fCacheManager = cacheManager;
        fI18n = i18n;
        fCSVNotifyUser = csvNotifyUser;
        fBootstrapManager = bm;
        fPermissionUtil = permissionUtil;
        fSpaceManager = spaceManager;
        fPageManager = pageManager;
        fContentPermManager = contentPermManager;
        fUserManager = userManager;
        fUserAccessor = userAccessor;
    }

    /**
     * The pool has exactly two threads and a queue of ten. Two jobs run, up to ten more wait, and
     * a thirteenth concurrent submission makes AbortPolicy throw RejectedExecutionException. Both
     * queueTask overloads turn that exception into a "rejected" status. With core thread timeout
     * allowed, both threads end after 30 idle seconds and are recreated on demand.
     */
    private ThreadPoolExecutor getExecutor() {
        if (fExecutor == null) {
            fExecutor = new ThreadPoolExecutor(
                    2, 2,
                    30, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(10),
                    new CSVThreadFactory(),
                    new ThreadPoolExecutor.AbortPolicy()
            );
            fExecutor.allowCoreThreadTimeOut(true);
        }

        return fExecutor;
    }


    /**
     * Stamps the start and latest-activity times with the current local time and marks the task
     * "running". If no entity exists for the id, for example because it was deleted meanwhile,
     * nothing is written.
     */
    private void taskStarted(int id) {
        LOG.debug("Task started: " + id);
        final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
        if (taskEntity != null) {
            taskEntity.setStarted(Timestamp.valueOf(LocalDateTime.now()));
            taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
            taskEntity.setStatus("running");
            fAos.saveTaskEntity(taskEntity);
        }
    }


    /**
     * Refreshes only the latest-activity time. canQueueRenameTask treats a running task whose
     * latest activity is 15 minutes or more old as stalled, so long work has to call this
     * periodically.
     */
    private void setTaskLastActivity(int id){
        LOG.debug("Task last activity updated: " + id + "latest activity at:");
        final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
        if (taskEntity != null) {
            taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
            fAos.saveTaskEntity(taskEntity);
        }
    }

    /**
     * Picks the final CSV status from the counters the task wrote. Any unsuccessful row gives
     * "requires_attention"; otherwise any successful row gives "success"; if both are zero the
     * status is "rejected" with an explanatory message. For example, 5 successes and 1 failure
     * give "requires_attention". A "cancelled" status is kept; only the finish and activity times
     * are set.
     */
    private void csvTaskSuccess(int id) {
        LOG.info("Task completed: " + id);
        final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
        if (taskEntity != null) {
            taskEntity.setFinished(Timestamp.valueOf(LocalDateTime.now()));
            taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
            if (!taskEntity.getStatus().equals("cancelled")) {
                if (taskEntity.getUnsuccessfulTotal() > 0) {
                    taskEntity.setStatus("requires_attention");
                } else if (taskEntity.getSuccessfulTotal() > 0) {
                    taskEntity.setStatus("success");
                } else {
                    final String errMessage = "File did not contain valid user/group values in CSV format, usually due to incorrect delimiter set. Task id: " + id;
                    LOG.error(errMessage);
                    taskEntity.setMessage(errMessage);
                    taskEntity.setStatus("rejected");
                }
            }
            fAos.saveTaskEntity(taskEntity);
        }
    }

    /**
     * For a record-length error, the stored message is an i18n key, and the expected and actual
     * lengths are stored as comma-joined arguments. Expected 2 and actual 3 give the arguments
     * "2,3", which getTaskMsgInfo later splits again to fill the key. Any other exception stores
     * its localized text with no arguments.
     */
    private void taskFailure(int id, Exception e) {
        LOG.error("CSUM bulk task #" + id + " completed unsuccessfully: ", e);
        final String msg;
        String msgArgs = null;
        if (e instanceof CSVRecordLengthException) {
            msg = "csum.bulk.import.error.recordlength";
            msgArgs = StringUtils.join(new String[]{String.valueOf(((CSVRecordLengthException) e).getExpectedLength()), String.valueOf(((CSVRecordLengthException) e).getActualLength())}, ',');
        } else {
            msg = e.getLocalizedMessage();
        }

        final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
        if (taskEntity != null) {
            taskEntity.setStatus("failure");
            taskEntity.setMessage(msg);
            // Arguments are saved only when present, so getTaskMsgInfo shows messages without
            // arguments as they are, without a translation lookup.
            if (msgArgs != null && !msgArgs.isEmpty()) {
                taskEntity.setMessageArgs(msgArgs);
            }
            taskEntity.setFinished(Timestamp.valueOf(LocalDateTime.now()));
            taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
            fAos.saveTaskEntity(taskEntity);
        }
    }

    /**
     * Besides failing the task, this flips whichever of the two rename audit records is still
     * "queued" to the error outcome. An audit whose step already completed keeps its success
     * outcome.
     */
    private void groupRenameTaskFailure(int id, Exception e, CSUMAuditEntity groupCreated, CSUMAuditEntity groupDeleted) {
        LOG.error("CSUM bulk task #" + id + " completed unsuccessfully: ", e);
        final String msg = e.getLocalizedMessage();

        final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
        if (taskEntity != null) {
            taskEntity.setStatus("failure");
            taskEntity.setMessage(msg);
            taskEntity.setFinished(Timestamp.valueOf(LocalDateTime.now()));
            taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
            fAos.saveTaskEntity(taskEntity);
        }

        // Outcomes are stored as the enum constant's name through String.valueOf, so comparing
        // against the string "queued" matches the queued constant.
        if (groupCreated.getEventOutcome().equals("queued")) {
            groupCreated.setEventOutcome(String.valueOf(ICSUMActiveObjectService.CSUMAuditEventOutcome.error));
            fAos.saveAuditEntity(groupCreated);
        }

        if (groupDeleted.getEventOutcome().equals("queued")) {
            groupDeleted.setEventOutcome(String.valueOf(ICSUMActiveObjectService.CSUMAuditEventOutcome.error));
            fAos.saveAuditEntity(groupDeleted);
        }
    }

    /**
     * Unlike csvTaskSuccess, there are no counters to inspect here. The task becomes "success"
     * unless it was already marked "cancelled", in which case only the times are set.
     */
    private void groupRenameTaskSuccess(int id) {
        LOG.info("Task completed: " + id);
        final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
        if (taskEntity != null) {
            taskEntity.setFinished(Timestamp.valueOf(LocalDateTime.now()));
            taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
            if (!taskEntity.getStatus().equals("cancelled")) {
                taskEntity.setStatus("success");
            }
            fAos.saveTaskEntity(taskEntity);
        }
    }

    /**
     * Deletes every file in the storage directory whose name starts with the filtered key plus a
     * hyphen. For key "DEV", the file "DEV-7" is removed but "DEVX-7" is not, because of the
     * hyphen.
     */
    public void deleteUploadedFilesForSpace(final Space validSpace) throws IOException {
        final String filteredSpaceKey = filterSpaceKeyForFilename(validSpace.getKey());

        try {
            final File fileStorageDirectory = getFileStorageDirectory();

            final FileFilter fileFilter = file -> file.getName().startsWith(filteredSpaceKey + HYPHEN); // files prefixed with the space key

            // listFiles returns null when the directory cannot be read, so that case simply
            // deletes nothing.
            final File[] files = fileStorageDirectory.listFiles(fileFilter);
            if (files != null && files.length > 0) {
                for (final File fileToDelete : files) {
                    Files.deleteIfExists(fileToDelete.toPath());

                }
            }
        } catch (final IOException e) {
            // The error is logged and then rethrown, so callers still see the failure.
            LOG.error("Exception during deletion of old uploaded csv files", e);
            throw e;
        }
    }


    /**
     * Looks only for the exact name key-hyphen-taskId, for example "DEV-42". It returns null, not
     * an exception, when the directory or the file is absent; read errors are logged and rethrown.
     */
    public byte[] getLatestUploadedFile(final Space validSpace, final int taskId) throws IOException {
        byte[] ret = null;
        final String filteredSpaceKey = filterSpaceKeyForFilename(validSpace.getKey());
        final String fileNameToFind = filteredSpaceKey + HYPHEN + taskId;
        try {
            final File fileStorageDirectory = getFileStorageDirectory();
            if (fileStorageDirectory.exists()) {
                final File matchingFile = new File(fileStorageDirectory, fileNameToFind);
                if (matchingFile.isFile()) {
                    ret = Files.readAllBytes(matchingFile.toPath());
                }
            }
            return ret;
        } catch (final IOException e) {
            LOG.error("Unable to find latest uploaded file", e);
            throw e;
        }
    }

    /**
     * Only works out the target path; no bytes are written here, and the caller is left to fill
     * the file. The storage directory is created first if it is missing.
     */
    public File storeFileFromRequest(final Space validSpace, final int entityId) throws IOException {
        final String fileName = filterSpaceKeyForFilename(validSpace.getKey()) + HYPHEN + entityId;
        return new File(getFileStorageDirectory(), fileName);
    }

    /**
     * Keeps only letters and digits, so a space key cannot put separators or dots into a file
     * name. For example, "~ab.c" becomes "abc".
     */
    private String filterSpaceKeyForFilename(final String spaceKey) {
        final StringBuilder sb = new StringBuilder();
        for (final char c : spaceKey.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * A null path is ignored. If the delete fails, the task is marked as failed unless the thread
     * is interrupted. When called from cancelTask, that failure replaces the "cancelled" status
     * that was just saved.
     */
    private void deleteLinkedFile(final String filePath, final int id) {
        if (filePath != null) {
            final File file = new File(filePath);
            try {
                if (file.exists()) {
                    Files.delete(file.toPath());
                }
            } catch (final IOException e) {
                LOG.error("Exception during delete of related task file", e);
                if (!Thread.currentThread().isInterrupted()) {
                    taskFailure(id, e);
                }
            }
        }
    }

    /**
     * Stops new submissions, then waits up to 20 seconds for running and queued work to finish.
     * Whatever remains is interrupted through shutdownNow. If the wait itself is interrupted, the
     * interrupt flag is restored. The field is cleared in every case.
     */
    private void shutdown() {
        if (fExecutor != null) {
            LOG.debug("Shutting down bulk operation file processor");
            fExecutor.shutdown();
            try {
                if (!fExecutor.awaitTermination(20, TimeUnit.SECONDS)) {
                    LOG.warn("Bulk operation file processor took more than 20s to shutdown, killing all tasks");
                    fExecutor.shutdownNow();
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                fExecutor = null;
            }
        }
    }


    /**
     * Every task the query returns for these groups in this space blocks queueing, except a
     * running task that has stalled. Times are compared in whole seconds, and a gap of 900 seconds
     * or more counts as stalled. For example, last activity at 10:00:00 with the current time
     * 10:15:00 gives 900, so that task is cancelled and marked "failure" instead of blocking.
     */
    public boolean canQueueRenameTask(final Space space, final String oldGroupName, final String newGroupName) {
        boolean queueTask = true;
        final CSUMTaskEntity[] existingTasks = fAos.queryRenameTaskForGroup(oldGroupName, newGroupName, space.getKey());
        for (final CSUMTaskEntity task : existingTasks) {
            if (task.getStatus().equals("running")) {
                final long lastActivity = task.getLatestActivity().getTime() / (1000);
                final long currentTime = System.currentTimeMillis() / (1000);
                final int fifteenMinutes = (60 * 15);
                if (currentTime - lastActivity >= fifteenMinutes) {
                    LOG.error("Task id: " + task.getID() + " has had no activity for at least 15 minutes. Failing task");
                    // cancelTask interrupts the Future and saves "cancelled" on its own freshly
                    // loaded entity. The save just below, through this copy, then overwrites the
                    // status with "failure".
                    cancelTask(task.getID());
                    task.setStatus("failure");
                    fAos.saveTaskEntity(task);
                } else {
                    LOG.error("There is already a task running involving either or both the group(s) " + oldGroupName + " or " + newGroupName);
                    queueTask = false;
                }
            } else {
                LOG.error("There is already a task queued involving either or both the group(s) " + oldGroupName + " or " + newGroupName);
                queueTask = false;
            }
        }
        return queueTask;
    }

    /**
     * Both rename audit records are created as "queued" on the calling thread, using that thread's
     * username, before anything is submitted. The worker later sets each one to success as its
     * step completes, and groupRenameTaskFailure sets any still queued to error.
     */
    public void queueTask(final AbstractTask task, final CSUMTaskEntity taskEntity, final String oldGroupName, final Space space, final String newGroupName, final String scope, final String cleanLocalSpacePerms, final String cleanLocalPagesPerms) {
        final int id = taskEntity.getID();
        taskEntity.setStatus("queued");
        fAos.saveTaskEntity(taskEntity);
        final CSUMAuditEntity groupCreatedAudit = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.createGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.queued, space, newGroupName, null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.renameGroup"), null, null);
        final CSUMAuditEntity groupDeletedAudit = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.queued, space, oldGroupName, null, AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.renameGroup"), null, null);
        try {
            // The worker sets the authenticated-user thread local to the task's initiator, because
            // the pool thread is not the request thread. This makes the group and permission
            // changes run as the user who started the task.
            final Future<?> future = getExecutor().submit(() -> {
                try {
                    AuthenticatedUserThreadLocal.set(task.getInitiatingUser());
                    task.setTxTemplate(fTxTemplate);
                    taskStarted(id);
                    final long timeStart = System.currentTimeMillis();

                    Group newRenamedGroup = null;
                    // An existing group with the new name is reused. Only a newly created group
                    // marks the create audit as success and clears the cached space groups.
                    if (newGroupName != null) {
                        if (fGroupManager.getGroup(newGroupName) == null) {
                            newRenamedGroup = fGroupManager.createGroup(newGroupName);
                            groupCreatedAudit.setEventOutcome(String.valueOf(ICSUMActiveObjectService.CSUMAuditEventOutcome.success));
                            fAos.saveAuditEntity(groupCreatedAudit);
                            fCacheManager.invalidateSpaceGroups(space);
                        } else {
                            newRenamedGroup = fGroupManager.getGroup(newGroupName);
                        }
                    }

                    // If the old group no longer exists, nothing is transferred or removed, yet
                    // the task still ends through groupRenameTaskSuccess.
                    final Group originalGroup = fGroupManager.getGroup(oldGroupName);
                    if (originalGroup != null) {

                        // Option values are normalised here. The rename scope stays as given only
                        // when it matches LOCAL, ignoring case; any other value, or null, becomes
                        // GLOBAL. Each cleanup scope stays as given for LOCAL or OFF and otherwise
                        // becomes GLOBAL, so "off" is kept as "off" and "none" becomes GLOBAL. The
                        // original casing is kept, which is why later checks use equalsIgnoreCase.
                        String finalScopeVal = ICSUMDataDefs.RENAME_GROUP_SCOPES.GLOBAL.name();
                        if (scope != null) {
                            if (scope.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_SCOPES.LOCAL.name())) {
                                finalScopeVal = scope;
                            }
                        }
                        String finalCleanSpaceScope = ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.GLOBAL.name();
                        if (cleanLocalSpacePerms != null) {
                            if (cleanLocalSpacePerms.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.LOCAL.name()) || cleanLocalSpacePerms.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.OFF.name())) {
                                finalCleanSpaceScope = cleanLocalSpacePerms;
                            }
                        }


                        String finalCleanPageScope = ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.GLOBAL.name();
                        if (cleanLocalPagesPerms != null) {
                            if (cleanLocalPagesPerms.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.LOCAL.name()) || cleanLocalPagesPerms.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.OFF.name())) {
                                finalCleanPageScope = cleanLocalPagesPerms;
                            }
                        }

                        // Order matters here. Permissions are copied while the old group still
                        // holds them. Members are then copied before they are removed from the old
                        // group, and only then is the old group deleted. Removing members first
                        // would leave nothing to copy.
                        transferPermissionsFromOldGroupToNew(oldGroupName, newRenamedGroup, id, finalScopeVal, space, finalCleanSpaceScope, finalCleanPageScope);
                        copyMembersFromOldGroupToNewGroup(originalGroup, newRenamedGroup);
                        removeMembersFromOldGroup(originalGroup);
                        fGroupManager.removeGroup(originalGroup);
                        fCacheManager.invalidateSpaceGroups(space);
                        groupDeletedAudit.setEventOutcome(String.valueOf(ICSUMActiveObjectService.CSUMAuditEventOutcome.success));
                        fAos.saveAuditEntity(groupDeletedAudit);
                    }

                    final long timeEnd = System.currentTimeMillis();
                    final long duration = timeEnd - timeStart;
                    LOG.debug("time taken: " + duration + "ms");

                    // If cancelTask interrupted this thread, success is not recorded, so the
                    // "cancelled" status written by cancelTask is left in place.
                    if (!Thread.currentThread().isInterrupted()) {
                        groupRenameTaskSuccess(id);
                    }

                } catch (final EntityException e) {
                    LOG.error("Entity Exception: " + e);
                    groupRenameTaskFailure(id, e, groupCreatedAudit, groupDeletedAudit);
                } catch (final Exception e) {
                    LOG.error("Exception: " + e);
                    groupRenameTaskFailure(id, e, groupCreatedAudit, groupDeletedAudit);
                } finally {
                    // Removing the entry here stops deleteTaskRecord and cancelTask from
                    // cancelling work that has already ended.
                    tracked.remove(id);
                }
            });
            // The Future is tracked only after submit returns, so cancellation by id is possible
            // from this point on.
            tracked.put(id, future);
            LOG.debug("number of tasks currently tracked: " + tracked.size());
        } catch (final RejectedExecutionException e) {
            taskEntity.setStatus("rejected");
            fAos.saveTaskEntity(taskEntity);
        }
    }

    /**
     * Walks the old group's member names page by page through the Pager and adds each resolvable
     * user to the new group. Names that no longer resolve to a user are skipped. A null old group
     * does nothing.
     */
    private void copyMembersFromOldGroupToNewGroup(final Group originalGroup, final Group newRenamedGroup) throws EntityException {
        // add old members to new group
        if (originalGroup != null) {
            final Pager<String> memberPager = fGroupManager.getMemberNames(originalGroup);
            for (final String userStr : memberPager) {
                final User user = fUserManager.getUser(userStr);
                if(user != null){
                    fGroupManager.addMembership(newRenamedGroup, user);
                }
            }
        }
    }

    /**
     * Reads a fresh member list of the old group and removes each resolvable user from it,
     * skipping names with no user. The memberships copied beforehand are unaffected.
     */
    private void removeMembersFromOldGroup(final Group originalGroup) throws EntityException{
        // remove old members from original group
        if(originalGroup != null) {
            final Pager<String> memberPager = fGroupManager.getMemberNames(originalGroup);
            for (final String userStr : memberPager) {
                final User user = fUserManager.getUser(userStr);
                if(user != null) {
                    fGroupManager.removeMembership(originalGroup, user);
                }
            }
        }
    }

    /**
     * Runs in three steps. First the old group's space permissions are copied, limited to the
     * current space when the scope is LOCAL. Then page permissions are transferred. Finally the
     * old space permissions are cleaned up: OFF removes none, LOCAL removes only the current
     * space's, and GLOBAL removes all of them. For example, scope GLOBAL with cleanup LOCAL copies
     * every space permission but removes only those for the current space.
     */
    private void transferPermissionsFromOldGroupToNew(final String oldGroupName, final Group renamedGroup, final int id, final String scope, final Space space, final String cleanLocalSpacePerms, final String cleanLocalPagesPerms) throws EntityException{
        try {

            // COPY SPACE PERMISSIONS
            List<SpacePermission> oldPermissions = fPermissionUtil.getPermissions(oldGroupName);
            List<SpacePermission> oldPermissionsFiltered = oldPermissions;
            boolean permissionsFiltered = false;
            if (scope.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_SCOPES.LOCAL.name())) {
                oldPermissionsFiltered = removeSpacePermissionsNotForLocalSpace(oldPermissions, oldGroupName, space);
                permissionsFiltered = true;
            }
            assignGroupPermissions(oldPermissionsFiltered, renamedGroup);

            // COPY PAGE PERMISSIONS
            boolean localTransfer = scope.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_SCOPES.LOCAL.name());
            transferPagePermissions(space, oldGroupName, renamedGroup, id, localTransfer, cleanLocalPagesPerms);

            // REMOVE SPACE PERMS
            if (!cleanLocalSpacePerms.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.OFF.name())) {
                if (cleanLocalSpacePerms.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.LOCAL.name())) {
                    // The filtered list is built once and reused when both the scope and the
                    // cleanup are LOCAL; otherwise it is computed here for the cleanup.
                    if(!permissionsFiltered){
                        oldPermissionsFiltered = removeSpacePermissionsNotForLocalSpace(oldPermissions, oldGroupName, space);
                    }
                    removeGroupPermissions(oldPermissionsFiltered);
                } else if(cleanLocalSpacePerms.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.GLOBAL.name())){
                    removeGroupPermissions(oldPermissions);
                }
            }
        } catch (Exception e) {
            LOG.error("Problem transferring Space/Page/Content permissions from Group: " + oldGroupName + " to renamed Group" + renamedGroup + "Task id: " + id);
            throw e;
        }
    }

    /**
     * Returns a new list holding only the permissions whose space key equals the given space's
     * key, ignoring case. Permissions with no space are dropped. If the old group cannot be found
     * or the space is null, the input list comes back unfiltered.
     */
    private List<SpacePermission> removeSpacePermissionsNotForLocalSpace(List<SpacePermission> permissions, final String oldGroupName, final Space space) throws EntityException{
        try {
            final Group oldGroup = fGroupManager.getGroup(oldGroupName);
            if(oldGroup != null && space != null){
                List<SpacePermission> finalPermissionsList = new ArrayList<>();
                for(final SpacePermission permission: permissions){
                    final Space permissionsSpace = permission.getSpace();
                    if(permissionsSpace != null) {
                        if (permissionsSpace.getKey().equalsIgnoreCase(space.getKey())) {
                            finalPermissionsList.add(permission); // only add those for the relevant (local) space
                        }
                    }
                }
                permissions = finalPermissionsList;
            }
            return permissions;
        } catch (EntityException e){
            LOG.error("Couldn't find original Group: " + oldGroupName);
            throw e;
        }
    }

    /**
     * Recreates each permission type on the same space under the new group's name. Permissions
     * with no space are skipped. The new group's current permissions are read on each pass, and a
     * permission is saved only if contains, using SpacePermission equality, does not find it
     * already there.
     */
    private void assignGroupPermissions(final List<SpacePermission> origPermissions, final Group renamed){
        for(final SpacePermission anOldPermission : origPermissions){
            SpacePermission newPermission = SpacePermission.createGroupSpacePermission(anOldPermission.getType(), anOldPermission.getSpace(), renamed.getName());
            final Space oldGroupsSpace = anOldPermission.getSpace();
            if(oldGroupsSpace != null) {
                final List<SpacePermission> groupRenamedToPermissions = fPermissionUtil.getPermissions(renamed.getName()); // get the full list of perms for just the new (renamed) group
                if (!groupRenamedToPermissions.contains(newPermission)) {
                    fPermissionUtil.savePermission(newPermission);
                }
            }
        }
    }

    /**
     * Removes each given permission one by one through the permission utility. The caller chooses
     * which list to pass according to the cleanup scope.
     */
    private void removeGroupPermissions(final List<SpacePermission> origPermissions){
        for(final SpacePermission anOldPermission : origPermissions){
            fPermissionUtil.removePermission(anOldPermission);
        }
    }

    /**
     * Walks every space. A space is visited when it is the current space, when the transfer is
     * global, or when cleanup is GLOBAL, since a global cleanup must reach spaces that a local
     * copy skips. Inside a visited space, permissions are copied only for the current space or a
     * global transfer, and removed only for the current space or a GLOBAL cleanup. For example, a
     * local transfer with GLOBAL cleanup visits another space X, copies nothing there, and removes
     * the old group's page permissions.
     */
    private void transferPagePermissions(final Space currentSpace, final String oldGroupName, final Group newGroup, final int id, final boolean localTransfer, final String removalScope){
        List<Space> allSpaces = fSpaceManager.getAllSpaces();
        for(final Space space: allSpaces){
            if(space.getKey().equalsIgnoreCase(currentSpace.getKey()) || !localTransfer || removalScope.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.GLOBAL.name())) {
                final List<Page> currentPages = fPageManager.getPages(space, true);
                int pageCount = 0;
                for (final Page page : currentPages) {
                    // Each page runs in its own transaction. The page is loaded again by space key
                    // and title inside that transaction, and skipped if the lookup returns null.
                    fTxTemplate.execute(() -> {
                        final Page pageToChange = fPageManager.getPage(space.getKey(), page.getTitle());
                        if (pageToChange != null) {
                            if (space.getKey().equalsIgnoreCase(currentSpace.getKey()) || !localTransfer) {
                                assignPagePermissions(oldGroupName, newGroup, pageToChange, "View");
                                assignPagePermissions(oldGroupName, newGroup, pageToChange, "Edit");
                                assignPagePermissions(oldGroupName, newGroup, pageToChange, "Share");
                            }
                            if(!removalScope.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.OFF.name())){
                                if(space.getKey().equalsIgnoreCase(currentSpace.getKey()) || removalScope.equalsIgnoreCase(ICSUMDataDefs.RENAME_GROUP_CLEANUP_SCOPES.GLOBAL.name())){
                                    removePagePermissions(oldGroupName, pageToChange, "View");
                                    removePagePermissions(oldGroupName, pageToChange, "Edit");
                                    removePagePermissions(oldGroupName, pageToChange, "Share");
                                }
                            }
                        }

                        return null;
                    });
                    // The counter is per space. A space with 45 pages refreshes the activity time
                    // after pages 20 and 40, and the last 5 pages add no update. This keeps
                    // database writes down while still keeping the task clear of the 15-minute
                    // stall check.
                    pageCount++;
                    if (pageCount == 20) {  // only update the CSUM entity in DB every 20 pages
                        setTaskLastActivity(id);
                        pageCount = 0;
                    }
                }
            }
        }
    }

    /**
     * Adds a group permission of the given type for the new group only when the new group has none
     * of that type on the page and the old group does. A null permission set changes nothing. For
     * example, a View set that holds only the old group gains a View entry for the new group.
     */
    private void assignPagePermissions(final String oldGroupName, final Group newGroup, final Page page, final String permission){
        boolean permissionAlreadyExists = false;
        final ContentPermissionSet permissionSet = page.getContentPermissionSet(permission);
        if(permissionSet != null) {
            for (final ContentPermission contentPermission : permissionSet) {
                if (contentPermission.isGroupPermission() && contentPermission.getGroupName().equals(newGroup.getName())) { // check to see if new (renamed group) already has this permission
                    permissionAlreadyExists = true;
                    break;
                }
            }
            if (!permissionAlreadyExists) { // new group doesn't already have this permission, make sure the old one has - only assign new group if old had perms and new didn't
                for (final ContentPermission contentPermission : permissionSet) {
                    if (contentPermission.isGroupPermission() && contentPermission.getGroupName().equals(oldGroupName)) {
                        page.addPermission(ContentPermission.createGroupPermission(permission, newGroup.getName()));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Collects the first entry for the old group, at most one, into a separate list and removes it
     * only after the loop, so the permission set is not changed while it is being iterated.
     */
    private void removePagePermissions(final String oldGroupName, final Page page, final String permission) {
        final List<ContentPermission> toRemove = new ArrayList<>();
        final ContentPermissionSet permissionSet = page.getContentPermissionSet(permission);
        if(permissionSet != null) {
            for (final ContentPermission contentPermission : permissionSet) {
                if (contentPermission.isGroupPermission() && contentPermission.getGroupName().equals(oldGroupName)) {
                    toRemove.add(contentPermission);
                    break;
                }
            }
        }

        for (final ContentPermission perm : toRemove) {
            fContentPermManager.removeContentPermission(perm);
        }
    }

    /**
     * The entity is saved as "queued" before submission, so its status is visible while it waits
     * in the pool's queue. The worker sets the initiating user, the transaction template and the
     * delimiter, marks the task started, and then runs it.
     */
    public void queueTask(final AbstractTask task, final CSUMTaskEntity taskEntity, final char delimiter) {
        final int id = taskEntity.getID();
        taskEntity.setStatus("queued");
        fAos.saveTaskEntity(taskEntity);
        try {
            final Future<?> future = getExecutor().submit(() -> {
                try {
                    AuthenticatedUserThreadLocal.set(task.getInitiatingUser());
                    task.setTxTemplate(fTxTemplate);
                    task.setDelimiter(delimiter);
                    taskStarted(id);
                    task.run(id);
                } catch (final CSVRecordLengthException e) {
                    taskFailure(id, e);
                    LOG.error("CSV record length exception caught for task id: " + id + ". This could be due to CSV record size or delimiter. Exception: " + e);
                } catch (final EntityException e) {
                    taskFailure(id, e);
                    LOG.error("Entity exception caught for task id: " + id + ". This may be due to a group or user(s) not being found. Exception: " + e);
                } catch (final AuthorizationException e) {
                    taskFailure(id, e);
                    LOG.error("Authorization exception caught for task id: " + id + ". This could be due to initiating user not being authorized to add/remove users. Exception: " + e);
                } catch (final Exception e) {
                    taskFailure(id, e);
                    LOG.error("Unhandled exception occurred during running of CSUM task. Task id: " + id, e);
                } finally {
                    // The entity is loaded again because the task and taskFailure saved it through
                    // the service, which leaves the local copy out of date. Success is judged only
                    // if the status is neither "failure" nor "cancelled". An interrupt without a
                    // "cancelled" status turns into a failure with "Cannot end task". A deleted
                    // entity skips this step.
                    final CSUMTaskEntity latestEntity = fAos.getTaskEntity(id);
                    if (latestEntity != null && !latestEntity.getStatus().equalsIgnoreCase("failure") && !latestEntity.getStatus().equalsIgnoreCase("cancelled")) {
                        // check success
                        if (!Thread.currentThread().isInterrupted()) {
                            csvTaskSuccess(id);
                        } else {
                            taskFailure(id, new IllegalStateException("Cannot end task"));
                        }
                    }
                    // The notification goes out after any outcome, including failure and
                    // cancellation, whenever the task was created with notification on.
                    if (task.willNotify()) {
                        sendNotification(id, task.getSpace());
                    }
                    tracked.remove(id);
                }
            });
            tracked.put(id, future);
            LOG.debug("number of tasks currently tracked: " + tracked.size());
        } catch (final RejectedExecutionException e) {
            // Thrown by AbortPolicy when the pool and its queue are full. The entity is saved as
            // "rejected" and nothing runs.
            LOG.error("Rejected execution exception when attempting to create and queue this task. Task id: " + taskEntity.getID() + ". Exception: " + e);
            taskEntity.setStatus("rejected");
            fAos.saveTaskEntity(taskEntity);
        }

    }

    // Sends the notification e-mail for the finished task
    private void sendNotification(final int id, final Space space) {
        // Runs inside a transaction. The message comes from getTaskInfo, so a failure stored as an
        // i18n key with arguments is sent as the formatted, unescaped text rather than the raw
        // key.
        fTxTemplate.execute(() -> {
            fCSVNotifyUser.sendNotificationEmail(id, space, getTaskInfo(id).get("message").toString());
            return null;
        });

    }

    /**
     * Builds an add task or a remove task for the logged-in user, reading the uploaded file path
     * from the entity. With no logged-in user, or with any other task type, nothing is queued, yet
     * the entity's id is still returned and its stored status is left unchanged.
     */
    public Integer processTask(final TaskType taskType, final Space space, final char delimiter, final boolean willNotify, final CSUMTaskEntity taskEntity) {
        final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        if (currentUser != null) {
            if (taskType.equals(TaskType.ADD_GROUP_MEMBERS)) {
                final AddUsersTask addUsersTask = new AddUsersTask(taskEntity.getFilePath(), currentUser, space,
                        fGroupManager, fSpaceGroupUtil, fUserAccessor, fAos, willNotify);
                queueTask(addUsersTask, taskEntity, delimiter);
            } else if (taskType.equals(TaskType.REMOVE_GROUP_MEMBERS)) {
                final RemoveUsersTask removeUsersTask = new RemoveUsersTask(taskEntity.getFilePath(), currentUser, space,
                        fGroupManager, fSpaceGroupUtil, fUserAccessor, fAos, willNotify);
                queueTask(removeUsersTask, taskEntity, delimiter);
            }
        }
        return taskEntity.getID();
    }


    /**
     * The user is passed in explicitly rather than read from the thread local. Any type other than
     * the rename type queues nothing but still returns the id.
     */
    public Integer processTask(final TaskType taskType, final Space space, final String oldGroupName, final CSUMTaskEntity taskEntity, final String newGroupName, final ConfluenceUser currentUser, final String scope, final String cleanLocalSpacePerms, final String cleanLocalPagesPerms) {
        if (taskType.equals(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER)) {
            final GroupRenameTask groupRenameTask = new GroupRenameTask(currentUser, space);
            queueTask(groupRenameTask, taskEntity, oldGroupName, space, newGroupName, scope, cleanLocalSpacePerms, cleanLocalPagesPerms);
        }
        return taskEntity.getID();
    }

    /**
     * Called by Spring when the bean is disposed; it shuts the worker pool down as described in
     * shutdown.
     */
    public void destroy() {
        shutdown();
    }

    /**
     * Cancels tracked work first, so the worker stops and cancelTask can mark the task and delete
     * its linked file. Only then is the entity record deleted.
     */
    public void deleteTaskRecord(final int id) throws IOException{
        final Future<?> future = tracked.get(id);
        if (future != null) {
            cancelTask(id);
        }
        final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
        if (taskEntity != null) {
            fAos.delete(taskEntity);
        }

    }

    /**
     * Note that cancelling the future does NOT make CSUM undo any changes already done by the task.  It just prevents
     * the task from doing anything further.
     *
     * @param id the task id
     */
    public void cancelTask(final int id) {
        // cancel(true) interrupts a running worker, and work still in the queue never starts. The
        // entry is removed here, and the worker's finally block later removes it again without
        // effect.
        final Future<?> trackedFuture = tracked.get(id);
        if (trackedFuture != null) {
            if (!trackedFuture.isCancelled()) {
                trackedFuture.cancel(true);
                LOG.info("CSUM bulk task cancelled: " + id);
                tracked.remove(id);
            }
        }

        // Only an unfinished task becomes "cancelled" and loses its uploaded file. A task that has
        // already finished keeps both its status and its file.
        final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
        if (taskEntity != null) {
            if (taskEntity.getFinished() == null) {
                taskEntity.setStatus("cancelled");
                fAos.saveTaskEntity(taskEntity);
                this.deleteLinkedFile(taskEntity.getFilePath(), taskEntity.getID());
            }
        }
    }

    /**
     * A null space gives an empty array rather than querying every task.
     */
    public CSUMTaskEntity[] getTaskRecords(final Space validSpace) {
        if (validSpace != null) {
            return fAos.getTaskEntitiesForSpace(validSpace.getKey());
        }
        return new CSUMTaskEntity[0];
    }

    /**
     * A missing entity gives an empty map. Otherwise, null text fields become empty strings, and
     * timestamps are rendered with Timestamp.toString. The counts are stored as they are, while
     * the user lists are trimmed.
     */
    public Map<String, Object> getTaskInfo(final int id) {
        final Map<String, Object> info = new HashMap<>();
        final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
        if (taskEntity != null) {
            info.put(INFO_TYPE, taskEntity.getTaskType());
            info.put(INFO_USER, taskEntity.getInitiatingUser());
            info.put(INFO_FILENAME, taskEntity.getFilename());
            info.put(INFO_ID, taskEntity.getID());
            info.put(INFO_STATUS, taskEntity.getStatus());

            final String taskMsg = taskEntity.getMessage();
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
     * When arguments are stored, the message is treated as an i18n key, and the arguments, split
     * on commas, fill its placeholders; the result is HTML-unescaped. For example, arguments "2,3"
     * become the values "2" and "3". Without arguments the message is shown as stored, and a null
     * message becomes an empty string.
     */
    private void getTaskMsgInfo(final Map<String, Object> info, final CSUMTaskEntity taskEntity, final String taskMsg) {
        if (taskMsg != null) {
            final String args = taskEntity.getMessageArgs();
            if (args != null) {
                final String msg = fI18n.getText(taskMsg, args.split(","));
                info.put(INFO_MESSAGE, StringEscapeUtils.unescapeHtml4(msg));
            } else {
                info.put(INFO_MESSAGE, taskMsg);
            }
        } else {
            info.put(INFO_MESSAGE, "");
        }
    }


    /**
     * Names the pool threads CSUM-CSV-Processor-1, -2 and so on. The counter keeps rising as idle
     * threads time out and new ones are made. Each pool gets its own factory instance, so the
     * numbering restarts when a pool is rebuilt after shutdown.
     */
    private static class CSVThreadFactory implements ThreadFactory {

        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable r) {
            final Thread t = CONTEXT_CLASS_LOADER_THREAD_FACTORY.newThread(r);
            t.setName("CSUM-CSV-Processor-" + threadNumber.getAndIncrement());
            return t;
        }
    }

    /**
     * Resolves the CSUM folder under the shared home and creates it when it is missing. Any
     * IOException from creating it reaches the callers, which log it or pass it on.
     */
    private File getFileStorageDirectory() throws IOException {
        final File location = new File(fBootstrapManager.getSharedHome(), CSUM);
        if (!location.exists()) {
            Files.createDirectory(location.toPath());
        }
        return location;
    }
}
