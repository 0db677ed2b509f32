/*
 * Exposes as a service the entry points that start and inspect group-membership and group-rename
 * tasks, running each one inside a SAL transaction template. CSV uploads and rename requests
 * create a task entity through the active-objects service, save it, and hand it to the task
 * manager. They return the manager's result, or 0 when anything throws. Status and success lookups
 * poll the task manager's info map for a bounded time while the task reads as running, uploading
 * or queued. The remaining methods set up and clean up test data: a backdated running rename task,
 * direct edits of last activity, and bulk deletion of tasks.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.jalvevik.confluence.csum.ao.CSUMActiveObjectServiceImpl;
import com.jalvevik.confluence.csum.ao.CSUMTaskEntity;
import com.jalvevik.confluence.csum.api.ITSpaceGroupUtil;
import com.jalvevik.confluence.csum.api.ITTaskManager;
import com.jalvevik.confluence.csum.task.TaskManager;
import com.jalvevik.confluence.csum.task.TaskType;
import com.jalvevik.confluence.csum.util.CSUMFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ITTaskManagerImpl implements ITTaskManager {

    private static final Logger LOG = LoggerFactory.getLogger(ITTaskManagerImpl.class);
    public static final String TEST = "test";
    /**
     * Key under which the task manager's info map holds the task state, read by both polling
     * methods.
     */
    private static final String STATUS = "status";
    private static final String FAILEDCSVPROCESS = "Failed to process CSV: ";
    private final TransactionTemplate fTxTemplate;
    private final CSUMActiveObjectServiceImpl fAos;
    private final SpaceManager fSpaceManager;
    private final TaskManager fTaskManager;
    private final ITSpaceGroupUtil fSpaceGroupUtil;
    private final CSUMFileUtil fCSUMFileUtil;

    @Autowired
    public ITTaskManagerImpl(@ComponentImport TransactionTemplate txTemplate, CSUMActiveObjectServiceImpl activeObjectService, @ComponentImport SpaceManager spaceManager, TaskManager taskManager, @ComponentImport BootstrapManager bootstrapManager, ITSpaceGroupUtil spaceGroupUtil) {
        fSpaceManager = spaceManager;
        fTxTemplate = txTemplate;
        fAos = activeObjectService;
        fTaskManager = taskManager;
        fSpaceGroupUtil = spaceGroupUtil;
        fCSUMFileUtil = new CSUMFileUtil(bootstrapManager);
    }

    @Override
    public Integer processCsv(InputStream inputStream, final boolean addUsers,
                              final char delimiter, final String spaceKey) {

        // The whole body runs in one transaction. Any exception is logged and gives a result of 0,
        // so callers cannot tell a failure from a run with no successes.
        return (Integer) fTxTemplate.execute(() -> {
    try {

        Space space = fSpaceManager.getSpace(spaceKey);

        TaskType type = addUsers ? TaskType.ADD_GROUP_MEMBERS : TaskType.REMOVE_GROUP_MEMBERS;

        final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        // create the task entity.
        CSUMTaskEntity taskEntity = fAos.createTaskEntity(type, space.getKey(),
                currentUser.getName());
        // The entity is saved with status uploading before the file is written, so it already has
        // the ID that names the stored file.
        taskEntity.setStatus("uploading");
        taskEntity.save();

        // The upload is copied to disk before processTask is called, and the copy sets the file
        // name and path on the same entity object that is then passed in.
        storeFileFromStream(inputStream, taskEntity);

        return fTaskManager.processTask(type, space, delimiter, false,
                taskEntity);
    } catch (Exception e) {
        LOG.error(FAILEDCSVPROCESS + e.getLocalizedMessage());
    }
        return 0; // respond with 0 successes.
    });
    }

    /**
     * Blocks while the task is active, re-reading the status every 2 seconds for at most 30
     * rounds, about 60 seconds, then returns whatever it read last. An unknown id keeps the empty
     * status, which skips the loop and returns an empty string.
     */
    public String getStatus(final int id) {

        return (String) fTxTemplate.execute(() -> {
            LOG.debug("Gathering task status. Task id: " + id);
            Object status = "";
            Object task = fTaskManager.getTaskInfo(id);

            if (task != null) {
                status = (fTaskManager.getTaskInfo(id)).get(STATUS);
            }
            int counter = 0;

            while ((status.equals("running") || status.equals("uploading") || status.equals("queued")) && counter < 30 ) {
                try {
                    // The task row is flushed through the active-objects service before each wait,
                    // and the status is then re-read from the task manager.
                    fAos.flush(CSUMTaskEntity.class, id);
                    Thread.sleep(2000);
                    LOG.debug("Waiting 2 seconds before checking status again as status is currently: " + status);
                } catch (InterruptedException e) {
                    LOG.error("Interrupted exception when sleeping before checking task status again. Exception: "+e);
                    // Restores the thread's interrupt flag after logging.
                    Thread.currentThread().interrupt();
                }
                status = (fTaskManager.getTaskInfo(id)).get(STATUS);
                counter++;
            }
            LOG.debug("After waiting a minute, status is: "+status);
            return status.toString();
        });
    }

    /**
     * Waits up to 30000 ms of wall-clock time while the status is active, re-reading it with no
     * pause between reads, then returns the task's successful count. Missing task info at the end
     * yields 0.
     */
    public int getSuccesses(int id) {

        return (int) fTxTemplate.execute(() -> {
            Object status = (fTaskManager.getTaskInfo(id)).get(STATUS);
            long initialTime = System.currentTimeMillis();

            long totalTime = 0;
            while ((status.equals("running")|| status.equals("uploading") || status.equals("queued")) && totalTime < 30000) {
                totalTime = System.currentTimeMillis() - initialTime;
                status = (fTaskManager.getTaskInfo(id)).get(STATUS);
            }
            // The successful value is cast straight to int, so the info map must hold it as an
            // Integer.
            return (int) ((fTaskManager.getTaskInfo(id) != null ?
                    fTaskManager.getTaskInfo(id).get("successful") : 0));
        });
    }

    /**
     * Copies the stream in 8 KiB chunks into a file named after the entity ID inside the
     * shared-home CSUM folder, replacing any earlier file with that name. The input stream is left
     * open for the caller, and the entity's new filename and path are set but not saved here.
     */
    public void storeFileFromStream(InputStream is, CSUMTaskEntity taskEntity) throws IOException {

        File storedFile = new File(fCSUMFileUtil.getConfluenceHomeCSUMFolder(), String.valueOf(taskEntity.getID()));

        try (FileOutputStream outputStream = new FileOutputStream(storedFile, false)) {
            byte[] bytes = new byte[8 * 1024];
            int read;
            while ((read = is.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        }
        taskEntity.setFilename(String.valueOf(taskEntity.getID()));
        taskEntity.setFilePath(storedFile.getAbsolutePath());
    }

    @Override
    public Integer processRenameGroup(Space space, final String originalGroupName,
                                      final String newGroupName, String scope, String cleanLocalSpacePerms, String cleanLocalPagesPerms) {
        return (Integer) fTxTemplate.execute(() -> {


            try {

                // When validation fails, no task is created and the method falls through to return
                // 0.
                boolean renamedValid =
                        fSpaceGroupUtil.validateRenameGroup(
                                space, originalGroupName);

                if (renamedValid) {

                    // Its return value is not used. If it throws, the catch below logs the error
                    // and returns 0 before any task entity is created.
                    fTaskManager.canQueueRenameTask(space, originalGroupName, newGroupName);

                    final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

                    TaskType type = TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER;
                    // create the task entity.
                    CSUMTaskEntity taskEntity = fAos.createTaskEntity(type, space.getKey(),
                            currentUser.getName());
                     taskEntity.setOriginalGroupName(originalGroupName);
                     taskEntity.setNewGroupName(newGroupName);
                    // Rename tasks start as queued, whereas CSV tasks start as uploading.
                    taskEntity.setStatus("queued");
                    taskEntity.save();
                    return fTaskManager.processTask(
                            type, space, originalGroupName, taskEntity, newGroupName, currentUser, scope, cleanLocalSpacePerms, cleanLocalPagesPerms);
                }
            } catch (Exception e) {
                LOG.error(FAILEDCSVPROCESS + e.getLocalizedMessage());
            }
            return 0;

        });
    }

    /**
     * Builds a rename task that looks stalled: status running, with last activity set to now minus
     * 20*60*1000 = 1,200,000 ms, that is 20 minutes back. Returns the new ID, or 0 if any step
     * throws.
     */
    public int createDummyRenameGroupTask(final String spaceKey, final String username, String originalGroupName, String newGroupName){
        return (int) fTxTemplate.execute(() -> {
            try {
                // create the task entity.
                TaskType type = TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER;
                CSUMTaskEntity taskEntity = fAos.createTaskEntity(type, spaceKey,
                        username);
                taskEntity.setOriginalGroupName(originalGroupName);
                taskEntity.setNewGroupName(newGroupName);
                taskEntity.setStatus("running");
                long twentyMinsAgo = System.currentTimeMillis() - 20*60*1000;
                Timestamp twentyMinsAgoTimestamp = new Timestamp(twentyMinsAgo);
                // The backdated activity is written through a separate lookup by ID, before this
                // entity object is saved.
                setTaskLastActivity(taskEntity.getID(),twentyMinsAgoTimestamp);
                taskEntity.save();
                return taskEntity.getID();
            } catch (Exception e) {
                LOG.error(FAILEDCSVPROCESS + e.getLocalizedMessage());
            }
            return 0;
        });
    }

    /**
     * Looks the task up once outside any transaction to decide whether to act, then reloads it
     * inside the transaction before writing the timestamp. False comes only from an exception
     * during that write.
     */
    public boolean setTaskLastActivity(final Integer taskId, final Timestamp lastActivity) {
        CSUMTaskEntity task = fAos.getTaskEntity(taskId);
        if(task != null)
        {
            return (boolean) fTxTemplate.execute(() -> {
                try {
                    CSUMTaskEntity taskInTransaction = fAos.getTaskEntity(taskId);
                    taskInTransaction.setLatestActivity(lastActivity);
                    taskInTransaction.save();
                    return true;
                } catch (Exception e) {
                    LOG.error(FAILEDCSVPROCESS + e.getLocalizedMessage());
                }
                return false;
            });
        }
        // A missing task is reported as success.
        return true;
    }

    public void clearAllTasksForSpace() {
        // Deletes every task submitted before the current moment, with no filter on space.
        fAos.deleteTasksSubmittedBefore(LocalDateTime.now());
    }

}
