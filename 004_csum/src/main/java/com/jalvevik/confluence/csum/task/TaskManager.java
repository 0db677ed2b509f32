/*
 * Runs bulk group-membership jobs (CSV add or remove) and group renames with permission transfer
 * on a small background thread pool, and records each job's life cycle on a persisted task entity.
 * A processTask overload builds the task and hands it to a queueTask overload, which marks the
 * entity "queued" and submits a Runnable. That Runnable sets the initiating user, marks the entity
 * "running", does the work and then writes the final status through a success or failure method,
 * each in its own transaction. Futures are kept in a map keyed by task id so that cancelTask and
 * deleteTaskRecord can interrupt them. Uploaded files live in a "CSUM" folder under the shared
 * home, named "<filtered space key>-<task id>".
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
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.atlassian.user.search.page.Pager;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Spring component; because it implements DisposableBean, the container calls destroy when the
 * bean is torn down, which stops the worker pool.
 */
@Component
public class TaskManager implements  DisposableBean {

    /**
     * Keys of the map built by getTaskInfo; sendNotification reads the "message" entry back out of
     * that map.
     */
    private final static String INFO_TYPE = "type";
    private final static String INFO_USER = "user";
    private final static String INFO_FILENAME = "filename";
    private final static String INFO_ID = "id";
    private final static String INFO_STATUS = "status";
    private final static String INFO_MESSAGE = "message";
    private final static String INFO_SUBMITTED = "submitted";
    private final static String INFO_LAST_ACTIVITY = "last_activity";
    private final static String INFO_ORIGINAL_GROUP_NAME = "original_group_name";
    private final static String INFO_NEW_GROUP_NAME = "new_group_name";
    private final static String INFO_FINISHED = "finished";
    private final static String INFO_UNSUCCESSFUL_TOTAL = "unsuccessful";
    private final static String INFO_SUCCESSFUL_TOTAL = "successful";
    private final static String INFO_UNSUCCESSFUL_LIST = "unsuccessful_list";
    private final static String INFO_SUCCESSFUL_LIST = "successful_list";
    /**
     * Separates the filtered space key from the task id in stored file names, and ends the prefix
     * that deleteUploadedFilesForSpace matches on.
     */
    private static final String HYPHEN = "-";
    private static final String CSUM = "CSUM";

    private static final Logger LOG = LogManager.getLogger(TaskManager.class);
    /**
     * Captured once, when the class is initialised, and handed to the thread factory that builds
     * pool threads, so worker threads are created with this loader rather than whatever loader a
     * later caller holds.
     */
    private static final ClassLoader CLASS_LOADER = Thread.currentThread().getContextClassLoader();
    private static final ContextClassLoaderThreadFactory CONTEXT_CLASS_LOADER_THREAD_FACTORY = new ContextClassLoaderThreadFactory(CLASS_LOADER);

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
     * Created lazily by getExecutor and set back to null by shutdown, so a submission after
     * shutdown builds a fresh pool.
     */
    private ThreadPoolExecutor fExecutor;

    /**
     * Maps task id to the Future of its submitted Runnable. An entry is added right after submit
     * and removed in the Runnable's finally block or by cancelTask; cancelTask and
     * deleteTaskRecord find running work only through this map.
     */
    private final ConcurrentMap<Integer, Future<?>> tracked = new ConcurrentHashMap<Integer, Future<?>>();

    @Autowired
    public TaskManager(@ComponentImport TransactionTemplate template,
                       @ComponentImport GroupManager groupMgr,
                       SpaceGroupUtil util,
                       ICSUMActiveObjectService ao,
                       @ComponentImport I18nResolver i18n,
                       CSVNotifyUser csvNotifyUser,
                       @ComponentImport BootstrapManager bm,
                       @ComponentImport PageManager pageManager,
                       CSUMPermissionUtil permissionUtil,
                       @ComponentImport SpaceManager spaceManager,
                       @ComponentImport ContentPermissionManager contentPermManager,
                       @ComponentImport UserManager userManager
    ) {
        fTxTemplate = template;
        fGroupManager = groupMgr;
        fSpaceGroupUtil = util;
        fAos = ao;
        fI18n = i18n;
        fCSVNotifyUser = csvNotifyUser;
        fBootstrapManager = bm;
        fPermissionUtil = permissionUtil;
        fSpaceManager = spaceManager;
        fPageManager = pageManager;
        fContentPermManager = contentPermManager;
        fUserManager = userManager;
    }

    /**
     * Builds the pool on first use: two threads and a bounded queue of ten. So at most twelve
     * tasks are accepted at once (two running, ten waiting); a thirteenth makes submit throw
     * RejectedExecutionException, which both queueTask overloads catch to mark the entity
     * "rejected".
     */
    private ThreadPoolExecutor getExecutor() {
        if (fExecutor == null) {
            fExecutor = new ThreadPoolExecutor(
                    2, // core pool size
                    2, // maximum size
                    30, TimeUnit.SECONDS, // timeout when idle,
                    new ArrayBlockingQueue<Runnable>(10),
                    new CSVThreadFactory(),
                    new ThreadPoolExecutor.AbortPolicy()); // fail if thread pool and queue are full
            // Lets even the two core threads exit after 30 idle seconds, so an idle pool holds no
            // threads.
            fExecutor.allowCoreThreadTimeOut(true);
        }
        return fExecutor;
    }

    /**
     * Stamps start and latest activity and sets "running" in a transaction; if the entity has
     * already been deleted, nothing is written and the task still goes on.
     */
    private void taskStarted(final int id) {
        LOG.debug("Task started: " + id);
        fTxTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
                if (taskEntity != null) {
                    taskEntity.setStarted(Timestamp.valueOf(LocalDateTime.now()));
                    taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
                    taskEntity.setStatus("running");
                    taskEntity.save();
                }
                return null;
            }
        });
    }

    /**
     * A heartbeat that only moves the latest-activity stamp. canQueueRenameTask treats a running
     * rename task whose stamp is 15 minutes or more old as stuck, so long page walks call this to
     * stay alive.
     */
    private void setTaskLastActivity(final int id) {
        LOG.debug("Task last activity updated: " + id + "latest activity at:");
        fTxTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
                if (taskEntity != null) {
                    taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
                    taskEntity.save();
                }
                return null;
            }
        });
    }

    /**
     * Picks the final CSV status from the counters the task stored, unless the task was already
     * "cancelled". For example, 5 successful and 1 unsuccessful gives "requires_attention", 3 and
     * 0 gives "success", and 0 and 0 gives "rejected", meaning no row was usable.
     */
    private void csvTaskSuccess(final int id) {
        LOG.info("Task completed: " + id);
        fTxTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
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
                            LOG.error("File did not contain valid user/group values in CSV format, usually due to incorrect delimiter set. Task id: " + id);
                            taskEntity.setStatus("rejected");
                        }
                    }
                    taskEntity.save();
                }
                return null;
            }
        });
    }

    /**
     * Records a failure. For a CSVRecordLengthException the message is stored as an i18n key, with
     * arguments "expected,actual" (for instance "3,2"); getTaskMsgInfo later splits them on the
     * comma. Any other exception stores its localized text with no arguments, and that text is
     * shown as is.
     */
    private void taskFailure(final int id, final Exception e) {
        LOG.error("CSUM bulk task #" + id + " completed unsuccessfully: ", e);
        final String msg;
        final String msgArgs;
        if (e instanceof CSVRecordLengthException) {
            msg = "csum.bulk.upload.error.recordlength";
            msgArgs = StringUtils.join(new String[]{String.valueOf(((CSVRecordLengthException) e).getExpectedLength()), String.valueOf(((CSVRecordLengthException) e).getActualLength())}, ',');
        } else {
            msg = e.getLocalizedMessage();
            msgArgs = null;
        }
        // The message and its arguments are worked out before the transaction because the callback
        // can only capture final locals.
        fTxTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
                if (taskEntity != null) {
                    taskEntity.setStatus("failure");
                    taskEntity.setMessage(msg);
                    if (msgArgs != null && !msgArgs.isEmpty()) {
                        taskEntity.setMessageArgs(msgArgs);
                    }
                    taskEntity.setFinished(Timestamp.valueOf(LocalDateTime.now()));
                    taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
                    taskEntity.save();

                }
                return null;
            }
        });
    }

    /**
     * Like taskFailure, but it also closes the two audit entries made when the rename was queued.
     * Only an entry whose outcome still reads "queued" is turned into an error, so a create or
     * delete step that already reached "success" keeps that outcome.
     */
    private void groupRenameTaskFailure(final int id, final Exception e, CSUMAuditEntity groupCreated, CSUMAuditEntity groupDeleted) {
        LOG.error("CSUM bulk task #" + id + " completed unsuccessfully: ", e);
        final String msg;
        final String msgArgs;

        msg = e.getLocalizedMessage();
        msgArgs = null;

        fTxTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
                if (taskEntity != null) {
                    taskEntity.setStatus("failure");
                    taskEntity.setMessage(msg);
                    if (msgArgs != null && !msgArgs.isEmpty()) {
                        taskEntity.setMessageArgs(msgArgs);
                    }
                    taskEntity.setFinished(Timestamp.valueOf(LocalDateTime.now()));
                    taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
                    taskEntity.save();
                }
                if (groupCreated.getEventOutcome().equals("queued")) {
                    groupCreated.setEventOutcome(String.valueOf(ICSUMActiveObjectService.CSUMAuditEventOutcome.error));
                    groupCreated.save();
                }
                if (groupDeleted.getEventOutcome().equals("queued")) {
                    groupDeleted.setEventOutcome(String.valueOf(ICSUMActiveObjectService.CSUMAuditEventOutcome.error));
                    groupDeleted.save();
                }
                return null;
            }
        });
    }

    /**
     * Marks a rename "success" with finish and activity stamps; a status of "cancelled" set
     * meanwhile is kept.
     */
    private void groupRenameTaskSuccess(final int id) {
        LOG.info("Task completed: " + id);
        fTxTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
                if (taskEntity != null) {
                    taskEntity.setFinished(Timestamp.valueOf(LocalDateTime.now()));
                    taskEntity.setLatestActivity(Timestamp.valueOf(LocalDateTime.now()));
                    if (!taskEntity.getStatus().equals("cancelled")) {
                        taskEntity.setStatus("success");
                    }
                    taskEntity.save();
                }
                return null;
            }
        });
    }

    /**
     * Deletes every stored upload of one space, matching on the prefix "<filtered key>-"; a key
     * "AB" matches "AB-12" but not "ABC-12". listFiles returns null when the folder can't be
     * listed, so that case deletes nothing.
     */
    public void deleteUploadedFilesForSpace(Space validSpace) throws IOException {
        String filteredSpaceKey = filterSpaceKeyForFilename(validSpace.getKey());
        try {
            File fileStorageDirectory = getFileStorageDirectory();
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().startsWith(filteredSpaceKey + HYPHEN);
                }
            };
            File[] files = fileStorageDirectory.listFiles(fileFilter);
            if( (files != null) && (files.length > 0)) {
                for (File fileToDelete : files) {
                    Files.deleteIfExists(fileToDelete.toPath());
                }
            }
        } catch(IOException e){
            // The error is logged and then rethrown, so the caller still sees the failure.
            LOG.error("Exception during deletion of old uploaded csv files", e);
            throw e;
        }
    }

    /**
     * Reads the upload for one task, named "<filtered key>-<taskId>". Returns null, not an empty
     * array, when there is no such regular file; a read error is logged and rethrown.
     */
    public byte[] getLatestUploadedFile(final Space validSpace, final int taskId) throws IOException {
        byte[] ret = null;

        final String filteredSpaceKey = filterSpaceKeyForFilename(validSpace.getKey());
        String fileNameToFind = filteredSpaceKey + HYPHEN + taskId;

        try {
            File fileStorageDirectory = getFileStorageDirectory();
            if (fileStorageDirectory.exists()) {
                final File matchingFile  = new File(fileStorageDirectory, fileNameToFind);

                if (matchingFile.isFile()) {
                    ret = Files.readAllBytes(matchingFile.toPath());
                }
            }
        } catch (IOException e) {
            LOG.error("Unable to find latest uploaded file", e);
            throw e;
        }

        return ret;
    }

    /**
     * Only works out where the upload for this entity id should go and creates nothing but the
     * storage folder; writing the file is up to the caller. The name matches what
     * getLatestUploadedFile looks for.
     */
    public File storeFileFromRequest(final Space validSpace, final int entityId) throws IOException {
        final String filteredSpaceKey = filterSpaceKeyForFilename(validSpace.getKey());

        String fileName = filteredSpaceKey + HYPHEN + entityId;

        return new File(getFileStorageDirectory(), fileName);
    }

    /**
     * Keeps only letters and digits, so "~abc" becomes "abc". Because a hyphen can never survive,
     * the hyphen in stored names always marks where the key ends.
     */
    private String filterSpaceKeyForFilename(final String spaceKey) {
        final StringBuilder sb = new StringBuilder();
        for (char c : spaceKey.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Removes the upload tied to a task after cancellation. If the delete fails, the task is
     * recorded as failed, unless the current thread has been interrupted.
     */
    private void deleteLinkedFile(final String filePath, final int id) {
        if (filePath != null) {
            final File file = new File(filePath);
            try {
                if (file.exists()) {
                    Files.delete(file.toPath());
                }
            } catch (IOException e) {
                LOG.error("Exception during delete of related task file", e);
                if (!Thread.currentThread().isInterrupted()) {
                    taskFailure(id, e);
                }
            }
        }
    }

    /**
     * Asks the pool to finish queued and running work and waits up to 20 seconds; after that,
     * shutdownNow interrupts the workers. fExecutor is cleared in finally on every path, including
     * interruption.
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
            } catch (InterruptedException e) {
                // reset the interrupt flag
                Thread.currentThread().interrupt();
            } finally {
                fExecutor = null;
            }
        }
    }

    /**
     * Allows a rename only if no task returned for this old/new group pair in this space is in the
     * way. Every task that isn't "running" blocks. A running one blocks unless its last activity
     * is 900 seconds (15 minutes) or more old; in that case it is cancelled and marked "failure",
     * and no longer counts. The loop does not stop early, so each stale task is handled even when
     * another one already blocks.
     */
    public boolean canQueueRenameTask(final Space space, final String oldGroupName, final String newGroupName) {
        boolean queueTask = true;
        final CSUMTaskEntity[] existingTasks = fAos.queryRenameTaskForGroup(oldGroupName, newGroupName, space.getKey());
        for (final CSUMTaskEntity task : existingTasks) {
            if (task.getStatus().equals("running")) {
                // Both times are turned into whole seconds before they are compared with the
                // 900-second limit.
                long lastActivity = task.getLatestActivity().getTime() / 1000;
                long currentTime = System.currentTimeMillis() / 1000;
                int fifteenMinutes = 15 * 60;
                if (currentTime - lastActivity >= fifteenMinutes) {
                    LOG.error("Task id: " + task.getID() + " has had no activity for at least 15 minutes. Failing task");
                    fTxTemplate.execute(new TransactionCallback<Object>() {
                        @Override
                        public Object doInTransaction() {
                            // cancelTask runs its own transaction: it interrupts the future and
                            // may set "cancelled"; the two lines after it then overwrite the
                            // status with "failure".
                            cancelTask(task.getID());
                            task.setStatus("failure");
                            task.save();
                            return null;
                        }
                    });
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
     * Queues a group rename. Both audit entries are made here on the request thread with outcome
     * "queued", so the username read from the thread-local is the submitter's. The worker sets
     * each entry to success once its step is done, and groupRenameTaskFailure closes any that are
     * left.
     */
    public void queueTask(final AbstractTask task, CSUMTaskEntity taskEntity, final String oldGroupName, final Space space, final String newGroupName) {
        final int id = taskEntity.getID();
        taskEntity.setStatus("queued");
        taskEntity.save();

        final CSUMAuditEntity groupCreatedAudit = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.createGroup,
                ICSUMActiveObjectService.CSUMAuditEventOutcome.queued, space, newGroupName, null,
                AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.renameGroup"), null, null);
        final CSUMAuditEntity groupDeletedAudit = fAos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removeGroup,
                ICSUMActiveObjectService.CSUMAuditEventOutcome.queued, space, oldGroupName, null,
                AuthenticatedUserThreadLocal.getUsername(), fI18n.getText("csum.auditing.operation.renameGroup"), null, null);

        try {
            Future<?> future = getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Pool threads don't carry the request's authenticated user, so the task's
                        // initiating user is set on the worker thread before any group call.
                        AuthenticatedUserThreadLocal.set(task.getInitiatingUser());
                        task.setTxTemplate(fTxTemplate);

                        taskStarted(id);
                        long timeStart = System.currentTimeMillis();
                        Group originalGroup = null;
                        Group newRenamedGroup = null;

                        // An existing group of the new name is reused. Its creation audit entry is
                        // updated, and the group added to the space cache, only when the group is
                        // created here.
                        if (newGroupName != null) {
                            if (fGroupManager.getGroup(newGroupName) == null) {
                                newRenamedGroup = fGroupManager.createGroup(newGroupName);

                                fTxTemplate.execute(new TransactionCallback<Object>() {
                                    @Override
                                    public Object doInTransaction() {
                                        groupCreatedAudit.setEventOutcome(String.valueOf(ICSUMActiveObjectService.CSUMAuditEventOutcome.success));
                                        groupCreatedAudit.save();

                                        return null;
                                    }
                                });
                                fSpaceGroupUtil.addSpaceGroupToCache(space, newGroupName);
                            } else {
                                newRenamedGroup = fGroupManager.getGroup(newGroupName);
                            }
                        }

                        // The order matters. Permissions move first, then members are copied, then
                        // they are removed from the old group, and only then is the old group
                        // deleted. Deleting earlier would lose what remains to be copied.
                        originalGroup = fGroupManager.getGroup(oldGroupName);

                        if (originalGroup != null) {
                            transferPermissionsFromOldGroupToNew(oldGroupName, newRenamedGroup, id);

                            copyMembersFromOldGroupToNewGroup(originalGroup, newRenamedGroup);
                            removeMembersFromOldGroup(originalGroup);
                            fGroupManager.removeGroup(originalGroup);
                            fSpaceGroupUtil.removeSpaceGroupFromCache(space, oldGroupName);

                            fTxTemplate.execute(new TransactionCallback<Object>() {
                                @Override
                                public Object doInTransaction() {
                                    groupDeletedAudit.setEventOutcome(String.valueOf(ICSUMActiveObjectService.CSUMAuditEventOutcome.success));
                                    groupDeletedAudit.save();

                                    return null;
                                }
                            });
                        }

                        long timeEnd = System.currentTimeMillis();
                        long duration = timeEnd - timeStart;
                        LOG.debug("time taken: " + duration + "ms");

                        // An interrupt from cancelTask or shutdownNow skips the success write, so
                        // a "cancelled" or "failure" status set elsewhere stays.
                        if (!Thread.currentThread().isInterrupted()) {
                            groupRenameTaskSuccess(id);
                        }
                    } catch (EntityException e) {
                        LOG.error("Entity Exception: " + e);
                        groupRenameTaskFailure(id, e, groupCreatedAudit, groupDeletedAudit);
                    } catch (Exception e) {
                        LOG.error("Exception: " + e);
                        groupRenameTaskFailure(id, e, groupCreatedAudit, groupDeletedAudit);
                    } finally {
                        // Runs on every path, so a finished task no longer counts as running for
                        // cancelTask or deleteTaskRecord.
                        tracked.remove(id);
                    }
                }
            });
            // Recorded only after submit returns; a task rejected by a full pool is never tracked.
            tracked.put(id, future);
            LOG.debug("number of tasks currently tracked: " + tracked.size());
        } catch (RejectedExecutionException e) {
            taskEntity.setStatus("rejected");
            taskEntity.save();
        }
    }

    /**
     * Resolves each member name of the old group to a User and adds that user to the new group;
     * names that no longer resolve are skipped.
     */
    private void copyMembersFromOldGroupToNewGroup(Group originalGroup, Group newRenamedGroup) throws EntityException {
        if (originalGroup != null) {
            Pager<String> memberPager = fGroupManager.getMemberNames(originalGroup);

            for (String userStr : memberPager) {
                User user = fUserManager.getUser(userStr);
                if (user != null) {
                    fGroupManager.addMembership(newRenamedGroup, user);
                }
            }
        }
    }

    /**
     * Takes every resolvable member out of the old group, using the same name lookup as the copy
     * step, before the group itself is removed.
     */
    private void removeMembersFromOldGroup(Group originalGroup) throws EntityException {
        if (originalGroup != null) {
            Pager<String> memberPager = fGroupManager.getMemberNames(originalGroup);

            for (String userStr : memberPager) {
                User user = fUserManager.getUser(userStr);
                if (user != null) {
                    fGroupManager.removeMembership(originalGroup, user);
                }
            }
        }
    }

    /**
     * Copies space permissions to the new group, then page restrictions across all spaces, and
     * only then drops the old space permissions. The old group's rights are therefore still in
     * place if an earlier step throws. The error is logged and rethrown so the worker records the
     * failure.
     */
    private void transferPermissionsFromOldGroupToNew(final String oldGroupName, final Group renamedGroup, final int id) {
        try {
            final List<SpacePermission> oldPermissions = fPermissionUtil.getPermissions(oldGroupName);

            assignGroupPermissions(oldPermissions, renamedGroup);

            assignPageContentPermissions(oldGroupName, renamedGroup, id);

            removeGroupPermissions(oldPermissions);
        } catch (Exception e) {
            LOG.error("Problem transferring Space/Page/Content permissions from Group: " + oldGroupName + " to renamed Group" + renamedGroup + "Task id: " + id);
            throw e;
        }
    }

    /**
     * Recreates each old space permission with the same type and space for the renamed group. Only
     * one with a space is attached to that space object; one without a space is just saved.
     */
    private void assignGroupPermissions(final List<SpacePermission> origPermissions, final Group renamed) {
        for (SpacePermission anOldPermission : origPermissions) {
            SpacePermission newPermission = SpacePermission.createGroupSpacePermission(anOldPermission.getType(),
                    anOldPermission.getSpace(), renamed.getName());
            if (anOldPermission.getSpace() != null) {
                anOldPermission.getSpace().addPermission(newPermission);
            }
            fPermissionUtil.savePermission(newPermission);
        }
    }

    /**
     * Walks every page of every space, not just the task's space. Each page gets its own
     * transaction and is fetched again by space key and title inside it. The heartbeat fires every
     * 20 pages within a space, and the counter restarts per space, so a space with 19 pages gives
     * no heartbeat.
     */
    private void assignPageContentPermissions(final String oldGroupName, final Group newGroup, final int id) {
        for (final Space space : fSpaceManager.getAllSpaces()) {
            final List<Page> currentPages = fPageManager.getPages(space, true);

            int pageCount = 0;

            for (final Page page : currentPages) {
                fTxTemplate.execute(new TransactionCallback<Object>() {
                    @Override
                    public Object doInTransaction() {
                        Page pageToChange = fPageManager.getPage(space.getKey(), page.getTitle());
                        if (pageToChange != null) {
                            // For each of "View", "Edit" and "Share", the new group's restriction
                            // is added before any old one is removed, all within the same
                            // transaction.
                            assignPagePermissions(oldGroupName, newGroup, pageToChange, "View");
                            assignPagePermissions(oldGroupName, newGroup, pageToChange, "Edit");
                            assignPagePermissions(oldGroupName, newGroup, pageToChange, "Share");

                            removePagePermissions(oldGroupName, pageToChange, "View");
                            removePagePermissions(oldGroupName, pageToChange, "Edit");
                            removePagePermissions(oldGroupName, pageToChange, "Share");
                        }
                        return null;
                    }
                });

                if (++pageCount == 20) {
                    setTaskLastActivity(id);
                    pageCount = 0;
                }
            }
        }
    }

    /**
     * Gives the new group the same restriction type on this page, but only if the old group holds
     * it and the new group doesn't yet. A page with no set of this type is left alone, so nothing
     * is duplicated when the same page is handled again.
     */
    private void assignPagePermissions(final String oldGroupName, final Group newGroup,
                                final Page page, final String permission) {

        boolean permissionAlreadyExists = false;

        final ContentPermissionSet permissionSet = page.getContentPermissionSet(permission);

        if (permissionSet != null) {
            for (ContentPermission contentPermission : permissionSet) {
                if (contentPermission.isGroupPermission() && contentPermission.getGroupName().equals(newGroup.getName())) {
                    permissionAlreadyExists = true;
                    break;
                }
            }

            if (!permissionAlreadyExists) {
                for (ContentPermission contentPermission : permissionSet) {
                    if (contentPermission.isGroupPermission() && contentPermission.getGroupName().equals(oldGroupName)) {
                        page.addPermission(ContentPermission.createGroupPermission(permission, newGroup.getName()));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs only after the replacement permissions have been saved, so the old space permissions
     * are dropped last.
     */
    private void removeGroupPermissions(final List<SpacePermission> origPermissions) {
        for (SpacePermission anOldPermission : origPermissions) {
            fPermissionUtil.removePermission(anOldPermission);
        }
    }

    /**
     * Removes the old group's restriction of one type from a page. Because of the break, at most
     * one matching entry is taken per call, and it is removed only after the loop over the set has
     * ended.
     */
    private void removePagePermissions(final String oldGroupName, final Page page, final String permission) {

        final List<ContentPermission> toRemove = new ArrayList<>();

        final ContentPermissionSet permissionSet = page.getContentPermissionSet(permission);

        if(permissionSet != null) {
            for (ContentPermission contentPermission : permissionSet) {
                if (contentPermission.isGroupPermission() && contentPermission.getGroupName().equals(oldGroupName)) {
                    toRemove.add(contentPermission);
                    break;
                }
            }
        }

        for(ContentPermission perm : toRemove) {
            fContentPermManager.removeContentPermission(perm);
        }
    }

    /**
     * Queues a CSV add/remove task with its delimiter. The worker runs task.run(id) and each catch
     * records a failure. The finally block then settles the final status, sends the optional
     * notification and drops tracking, on every outcome.
     */
    public void queueTask(final AbstractTask task, CSUMTaskEntity taskEntity, final char delimiter) {
        final int id = taskEntity.getID();
        taskEntity.setStatus("queued");
        taskEntity.save();

        try {
            Future<?> future = getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        AuthenticatedUserThreadLocal.set(task.getInitiatingUser());
                        task.setTxTemplate(fTxTemplate);
                        // Set on the worker before run, since the CSV parser inside the task needs
                        // the delimiter the user picked.
                        task.setDelimiter(delimiter);

                        taskStarted(id);
                        task.run(id);
                    } catch (CSVRecordLengthException e) {
                        taskFailure(id, e);
                        LOG.error("CSV record length exception caught for task id: " + id + ". This " +
                                "could be due to CSV record size or delimiter. Exception: " + e);
                    } catch (EntityException e) {
                        taskFailure(id, e);
                        LOG.error("Entity exception caught for task id: " + id + ". This may be due to " +
                                "a group or user(s) not being found. Exception: " + e);
                    } catch (AuthorizationException e) {
                        taskFailure(id, e);
                        LOG.error("Authorization exception caught for task id: " + id + ". This could be due " +
                                "to initiating user not being authorized to add/remove users. Exception: " + e);
                    } catch (Exception e) {
                        taskFailure(id, e);
                        LOG.error("Unhandled exception occurred during running of CSUM task. Task id: " + id, e);
                    } finally {
                        // Read again here because a catch block may just have written "failure".
                        // If it is not a failure and the thread wasn't interrupted, csvTaskSuccess
                        // chooses the status from the counters. If it was interrupted and not
                        // cancelled, the task is marked failed with "Cannot end task".
                        final CSUMTaskEntity currentEntity = fAos.getTaskEntity(id);
                        if(currentEntity != null && !currentEntity.getStatus().equalsIgnoreCase("failure")) {
                            if (!Thread.currentThread().isInterrupted()) {
                                csvTaskSuccess(id);
                            } else if (!currentEntity.getStatus().equalsIgnoreCase("cancelled")) {
                                taskFailure(id, new IllegalStateException("Cannot end task"));
                            }
                        }

                        // Sent whether the task succeeded, failed or was cancelled, using the
                        // message resolved by getTaskInfo.
                        if(task.willNotify()) {
                            sendNotification(id, task.getSpace());
                        }

                        tracked.remove(id);
                    }
                }
            });

            tracked.put(id, future);
            LOG.debug("number of tasks currently tracked: " + tracked.size());
        } catch (RejectedExecutionException e) {
            // The pool and its queue are full, so the task never runs and stays "rejected".
            LOG.error("Rejected execution exception when attempting to create and queue this task. Task id: " + taskEntity.getID() + ". Exception: " + e);
            taskEntity.setStatus("rejected");
            taskEntity.save();
        }
    }

    /**
     * Emails the outcome, using getTaskInfo's message, which has already gone through i18n lookup
     * and HTML unescaping when it had arguments.
     */
    private void sendNotification(final int id, final Space space) {
        fTxTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                fCSVNotifyUser.sendNotificationEmail(
                        id,
                        space,
                        getTaskInfo(id).get(INFO_MESSAGE).toString()
                );
                return null;
            }
        });
    }

    /**
     * Builds a CSV task for the current request user and queues it. With no authenticated user, or
     * a type other than add or remove members, nothing is queued, yet the entity's id is still
     * returned and its status is left unchanged.
     */
    public Integer processTask(final TaskType taskType, final Space space,
                               final char delimiter, final boolean willNotify,
                               final CSUMTaskEntity taskEntity) {

        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        if (currentUser != null) {
            if (taskType.equals(TaskType.ADD_GROUP_MEMBERS)) {
                final AddUsersTask addUsersTask = new AddUsersTask(
                        taskEntity.getFilePath(),
                        currentUser,
                        space,
                        fGroupManager,
                        fSpaceGroupUtil,
                        fAos,
                        willNotify
                );

                queueTask(addUsersTask, taskEntity, delimiter);
            } else if (taskType.equals(TaskType.REMOVE_GROUP_MEMBERS)) {
                final RemoveUsersTask removeUsersTask = new RemoveUsersTask(
                        taskEntity.getFilePath(),
                        currentUser,
                        space,
                        fGroupManager,
                        fSpaceGroupUtil,
                        fAos,
                        willNotify
                );
                queueTask(removeUsersTask, taskEntity, delimiter);
            }
        }

        return taskEntity.getID();
    }

    /**
     * Queues a rename only for GROUP_RENAME_PERMISSIONS_TRANSFER; the user is passed in rather
     * than read from the thread-local. The id is returned even when nothing was queued.
     */
    public Integer processTask(final TaskType taskType, final Space space,
                               final String oldGroupName, final CSUMTaskEntity taskEntity,
                               final String newGroupName, final ConfluenceUser currentUser) {
        if (taskType.equals(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER)) {
            final GroupRenameTask groupRenameTask = new GroupRenameTask(currentUser, space);
            queueTask(groupRenameTask, taskEntity, oldGroupName, space, newGroupName);
        }
        return taskEntity.getID();
    }

    /**
     * Called by Spring on bean disposal and delegates to shutdown.
     */
    public void destroy() {
        shutdown();
    }

    /**
     * Interrupts a tracked task first, then deletes its entity; an unknown id does nothing.
     */
    public void deleteTaskRecord(final int id) throws IOException {
        // cancel the task if it is running
        final Future<?> future = tracked.get(id);
        if (future != null) {
            cancelTask(id);
        }

        final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
        if(taskEntity != null) {
            fAos.delete(taskEntity);
        }
    }

    /**
     * cancel(true) interrupts a running worker and keeps a queued one from starting. Only an
     * entity with no finish stamp becomes "cancelled" and has its upload deleted; finished tasks
     * keep their status.
     */
    public void cancelTask(final int id) {
        fTxTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                final Future<?> trackedFuture = tracked.get(id);
                if (trackedFuture != null && !trackedFuture.isCancelled()) {
                    trackedFuture.cancel(true);
                    LOG.info("CSUM bulk task cancelled: " + id);
                    tracked.remove(id);
                }

                final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
                if (taskEntity != null && taskEntity.getFinished() == null) {
                    taskEntity.setStatus("cancelled");
                    taskEntity.save();
                    deleteLinkedFile(taskEntity.getFilePath(), taskEntity.getID());
                }

                return null;
            }
        });
    }

    /**
     * Returns an empty array for a null space, so callers can loop over the result without a null
     * check.
     */
    public CSUMTaskEntity[] getTaskRecords(final Space validSpace) {
        if (validSpace != null) {
            return fAos.getTaskEntitiesForSpace(validSpace.getKey());
        }
        return new CSUMTaskEntity[0];
    }

    /**
     * Returns an empty map for an unknown id. Otherwise null strings and timestamps become "",
     * timestamps are given as strings, and the message goes through getTaskMsgInfo.
     */
    public Map<String,Object> getTaskInfo(final int id) {
        final Map<String, Object> info = new HashMap<>();

        final CSUMTaskEntity taskEntity = fAos.getTaskEntity(id);
        if (taskEntity != null) {
            info.put(INFO_TYPE, taskEntity.getTaskType());
            info.put(INFO_USER, taskEntity.getInitiatingUser());
            info.put(INFO_FILENAME, taskEntity.getFilename());
            info.put(INFO_ID, taskEntity.getID());
            info.put(INFO_STATUS, taskEntity.getStatus());
            String taskMsg = taskEntity.getMessage();
            getTaskMsgInfo(info, taskEntity, taskMsg);
            info.put(INFO_ORIGINAL_GROUP_NAME, taskEntity.getOriginalGroupName() != null ? taskEntity.getOriginalGroupName() : "");
            info.put(INFO_NEW_GROUP_NAME, taskEntity.getNewGroupName() != null ? taskEntity.getNewGroupName() : "");
            info.put(INFO_SUBMITTED, taskEntity.getSubmitted() != null ? taskEntity.getSubmitted().toString() : "");
            info.put(INFO_LAST_ACTIVITY, taskEntity.getLatestActivity() != null ? taskEntity.getLatestActivity().toString() : "");
            info.put(INFO_FINISHED, taskEntity.getFinished() != null ? taskEntity.getFinished().toString() : "");
            info.put(INFO_SUCCESSFUL_TOTAL, taskEntity.getSuccessfulTotal());
            info.put(INFO_SUCCESSFUL_LIST, taskEntity.getSuccessfulUsers() != null ? (taskEntity.getSuccessfulUsers()).trim() : "");
            info.put(INFO_UNSUCCESSFUL_TOTAL, taskEntity.getUnsuccessfulTotal());
            info.put(INFO_UNSUCCESSFUL_LIST, taskEntity.getUnsuccessfulUsers() != null ? (taskEntity.getUnsuccessfulUsers()).trim() : "");
        }

        return info;
    }

    /**
     * With arguments, the stored message is treated as an i18n key and its arguments are split on
     * commas, so "3,2" gives ["3","2"], and the result is HTML-unescaped. Without arguments, the
     * stored text is used as is; with no message at all, the entry is "".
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
     * Names pool threads "CSUM-CSV-Processor-1", "-2" and so on; rename tasks run on these threads
     * too. Each pool gets a new factory, so the numbering starts again at 1 after shutdown.
     */
    private static class CSVThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = CONTEXT_CLASS_LOADER_THREAD_FACTORY.newThread(r);
            t.setName("CSUM-CSV-Processor-" + threadNumber.getAndIncrement());
            return t;
        }
    }

    /**
     * Returns "<shared home>/CSUM" and creates it if it is missing; createDirectory throws
     * IOException if the folder can't be made.
     */
    private File getFileStorageDirectory() throws IOException {
        final File location = new File(fBootstrapManager.getSharedHome(), CSUM);

        if (!location.exists()) {
            Files.createDirectory(location.toPath());
        }
        return location;
    }
}
