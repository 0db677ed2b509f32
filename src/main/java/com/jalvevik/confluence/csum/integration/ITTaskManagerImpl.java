/*
 * Runs background group tasks for integration tests. Each task is recorded as an entity through
 * the active-objects service and handed to TaskManager. An uploaded CSV is first stored under the
 * shared home. processCsv and processRenameGroup run inside a SAL transaction: they create the
 * entity with a starting status, save it, call processTask and return its result, or 0 on any
 * failure. getStatus and getSuccesses poll TaskManager's info map until the status leaves running,
 * uploading or queued, or a time limit passes. Other helpers create a backdated dummy rename task,
 * set a task's last-activity time and delete old tasks.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * IT Task Manager:
 * The IT (Integration Testing) version of TaskManager.
 * Wraps the task services and runs them within transactions by way of a transaction template.
 */
@ExportAsService
@Component
public class ITTaskManagerImpl implements ITTaskManager {
    private static final Logger LOG = LoggerFactory.getLogger(ITTaskManagerImpl.class);
    public static final String TEST = "test";

    /**
     * Key of the status entry in the map returned by TaskManager.getTaskInfo.
     */
    private static final String STATUS = "status";
    /**
     * Log prefix used by the catch blocks of the task-creating methods and of setTaskLastActivity.
     */
    private static final String FAILEDCSVPROCESS = "Failed to process CSV: ";
    private final TransactionTemplate fTxTemplate;
    private final CSUMActiveObjectServiceImpl fAos;
    private final SpaceManager fSpaceManager;
    private final TaskManager fTaskManager;
    private final BootstrapManager fBootstrapManager;
    private final ITSpaceGroupUtil fSpaceGroupUtil;

    @Autowired
    public ITTaskManagerImpl(@ComponentImport TransactionTemplate txTemplate,
                             CSUMActiveObjectServiceImpl activeObjectService,
                             @ComponentImport SpaceManager spaceManager,
                             TaskManager taskManager,
                             @ComponentImport BootstrapManager bm,
                             ITSpaceGroupUtil spaceGroupUtil) {
        fSpaceManager = spaceManager;
        fTxTemplate = txTemplate;
        fAos = activeObjectService;
        fTaskManager = taskManager;
        fBootstrapManager = bm;
        fSpaceGroupUtil = spaceGroupUtil;
    }

    @Override
    public Integer processCsv(InputStream inputStream, boolean addUsers, char delimiter, String spaceKey) {
        return fTxTemplate.execute(() -> {
            try {
                Space space = fSpaceManager.getSpace(spaceKey);
                TaskType type = addUsers ? TaskType.ADD_GROUP_MEMBERS : TaskType.REMOVE_GROUP_MEMBERS;

                // With no authenticated user this is null, so getName throws and the catch below
                // turns the call into a 0 result.
                ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

                String username = currentUser.getName();

                // The entity is created before the file is written because its ID names the stored
                // file.
                CSUMTaskEntity taskEntity = fAos.createTaskEntity(type, space.getKey(), username);

                taskEntity.setStatus("uploading");

                fAos.saveTaskEntity(taskEntity);

                storeFileFromStream(inputStream,taskEntity);

                return fTaskManager.processTask(type, space, delimiter, false,taskEntity);
            } catch (Exception e) {
                LOG.error(FAILEDCSVPROCESS + e.getLocalizedMessage());
                return 0;
            }
        });
    }


    @Override
    public String getStatus(int id) {
        // Starts empty, so for an unknown task the wait loop is skipped and an empty string is
        // returned.
        String status = "";
        LOG.debug("Gathering task status. Task id: " + id);

        Object task = fTaskManager.getTaskInfo(id);
        if (task != null) {
            Object statusObj = fTaskManager.getTaskInfo(id).get(STATUS).toString();
            if (statusObj != null) {
                status = statusObj.toString();
            }
        }

        // Polls at most 30 times, 2 seconds apart. A task that stays running, uploading or queued
        // is waited on for about 60 seconds, then the last status seen is returned. The match
        // ignores case.
        for (int counter = 0; (status.equalsIgnoreCase("running") || status.equalsIgnoreCase("uploading") || status.equalsIgnoreCase("queued")) && counter < 30; counter++) {
            try {
                fAos.flush(CSUMTaskEntity.class, id);
                Thread.sleep(2000);
                LOG.debug("Waiting 2 seconds before checking status again as status is currently: " + status);
            } catch (InterruptedException e) {
                LOG.error("Interrupted exception when sleeping before checking task status again. Exception: " + e);
                // Restores the interrupt flag; each later sleep then throws at once, so the
                // remaining polls run without pausing.
                Thread.currentThread().interrupt();
            }

            // A missing status entry leaves the previous status in place for the next loop check.
            Object statusObj = fTaskManager.getTaskInfo(id).get(STATUS);
            if (statusObj != null) {
                status = statusObj.toString();
            }
        }
        LOG.debug("After waiting a minute, status is: " + status);
        return status;
    }

    @Override
    public int getSuccesses(int id) {
        // Unlike getStatus, the match is case-sensitive, and the loop re-reads the status without
        // pausing until it leaves those states or 30,000 ms have passed.
        Object status = fTaskManager.getTaskInfo(id).get(STATUS);
        long initialTime = System.currentTimeMillis();
        long totalTime = 0;
        // This while loop waits a max of 30s for a successful response
        while ((status.equals("running") || status.equals("uploading") || status.equals("queued")) && totalTime < 30000) {
            totalTime = System.currentTimeMillis() - initialTime;
            status = fTaskManager.getTaskInfo(id).get(STATUS);
        }
        // The count is read from the "successful" entry of the info map; a null map yields 0.
        return fTaskManager.getTaskInfo(id) != null ? (Integer) fTaskManager.getTaskInfo(id).get("successful") : 0; // successes will be in the successful property of the map
    }


    /**
     * Copies the stream in 8 KB chunks into a file named after the task ID, overwriting any
     * earlier file, then records the name and absolute path on the entity. For task 42 the file is
     * CSUM/42 under the shared home. Only the output file is closed here; the input stream stays
     * open for the caller.
     */
    public void storeFileFromStream(InputStream is, CSUMTaskEntity taskEntity) throws IOException {
        File storedFile = new File(getFileStorageDirectory(), String.valueOf(taskEntity.getID()));
        try (FileOutputStream outputStream = new FileOutputStream(storedFile, false)) {
            byte[] bytes = new byte[8192];

            int read;
            while((read = is.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }

        }
        taskEntity.setFilename(String.valueOf(taskEntity.getID()));
        taskEntity.setFilePath(storedFile.getAbsolutePath());
    }

    // Returns the CSUM directory in the shared home, creating it if it does not exist yet
    public File getFileStorageDirectory() throws IOException {
        // Files.createDirectory creates only this last level, so the shared home itself must
        // already exist.
        File location = new File(fBootstrapManager.getSharedHome(), "CSUM");
        if (!location.exists()) {
            Files.createDirectory(location.toPath());
        }
        return location;
    }

    @Override
    public Integer processRenameGroup(Space space, String originalGroupName, String newGroupName, String scope, String cleanLocalSpacePerms, String cleanLocalPagesPerms) {

        return fTxTemplate.execute(() -> {
            try {
                // A false result skips queuing and returns 0; validateRenameGroup also returns
                // false when it hits an error.
                boolean renamedValid = fSpaceGroupUtil.validateRenameGroup(space, originalGroupName);

                if (renamedValid) {

                    // Any result of this check is ignored; it can stop the rename only by
                    // throwing, which the catch turns into 0.
                    fTaskManager.canQueueRenameTask(space, originalGroupName, newGroupName);

                    ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

                    String username = currentUser.getName();
                    CSUMTaskEntity taskEntity = fAos.createTaskEntity(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER, space.getKey(), username);

                    taskEntity.setOriginalGroupName(originalGroupName);
                    taskEntity.setNewGroupName(newGroupName);

                    taskEntity.setStatus("queued");

                    fAos.saveTaskEntity(taskEntity);

                    return fTaskManager.processTask(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER, space, originalGroupName, taskEntity,newGroupName, currentUser, scope, cleanLocalSpacePerms, cleanLocalPagesPerms);
                }
            } catch (Exception e) {
                LOG.error(FAILEDCSVPROCESS + e.getLocalizedMessage());
            }
            return 0;
        });
    }

    @Override
    public int createDummyRenameGroupTask(String spaceKey, String username, String originalGroupName, String newGroupName) {
        return fTxTemplate.execute(() -> {
            try {
                CSUMTaskEntity taskEntity = fAos.createTaskEntity(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER, spaceKey, username);

                taskEntity.setOriginalGroupName(originalGroupName);
                taskEntity.setNewGroupName(newGroupName);

                taskEntity.setStatus("running");

                // 1,200,000 ms = 20 × 60 × 1000, so the recorded last activity lies twenty minutes
                // before now.
                long twentyMinsAgo = System.currentTimeMillis() - 1200000;
                Timestamp twentyMinsAgoTimestamp = new Timestamp(twentyMinsAgo);
                // setTaskLastActivity loads the task again by ID and saves that copy; the entity
                // held here is saved after it.
                setTaskLastActivity(taskEntity.getID(), twentyMinsAgoTimestamp);

                fAos.saveTaskEntity(taskEntity);

                // Returns the new task ID; on any failure the catch logs it and 0 is returned
                // instead.
                return taskEntity.getID();
            } catch (Exception e) {
                LOG.error(FAILEDCSVPROCESS + e.getLocalizedMessage());
            }

            return 0;
        });

    }

    @Override
    public boolean setTaskLastActivity(Integer taskId, Timestamp lastActivity) {
        boolean updateSuccess = false;
        // Returns false when no task has this ID; otherwise it returns true only if the save below
        // completes without an exception.
        CSUMTaskEntity task = fAos.getTaskEntity(taskId);
        if (null != task) {
            try {
                // A second lookup by the same ID supplies the instance that is changed and saved.
                CSUMTaskEntity taskInTransaction = fAos.getTaskEntity(taskId);

                taskInTransaction.setLatestActivity(lastActivity);

                fAos.saveTaskEntity(taskInTransaction);

                updateSuccess = true;
            } catch (Exception e) {
                LOG.error(FAILEDCSVPROCESS + e.getLocalizedMessage());
            }
            return updateSuccess;
        }
        return updateSuccess;
    }

    @Override
    public void clearAllTasksForSpace() {
        // Deletes every task submitted before the current moment; no space is consulted, so tasks
        // of all spaces are removed.
        fAos.deleteTasksSubmittedBefore(LocalDateTime.now());
    }

}
