/*
 * Creates background group tasks for a Confluence space and reports on their progress. processCsv
 * and processRenameGroup each run in a transaction: they create a task entity through the
 * active-objects service, set its status and save it, then hand it to TaskManager.processTask.
 * They return the Integer that processTask gives back, or 0 if anything fails. A CSV upload is
 * first copied to a file named after the task id, in a "CSUM" folder under the shared home
 * directory, or the local one when there is no shared home. getStatus and getSuccesses poll
 * TaskManager's task-info map for a bounded time while the status is running, uploading or queued.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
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
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ITTaskManagerImpl implements ITTaskManager {
  private static final Logger LOG = LoggerFactory.getLogger(ITTaskManagerImpl.class);

  private final TransactionTemplate fTxTemplate;
  private final CSUMActiveObjectServiceImpl fAos;
  private final SpaceManager fSpaceManager;

  private final TaskManager fTaskManager;
  private final ITSpaceGroupUtil fSpaceGroupUtil;
  private final ApplicationProperties fApplicationProperties;

  /**
   * Home directory, resolved on first use by getHomeDirectory and kept after that. It stays null
   * if neither a shared nor a local home is available.
   */
  private File fHomeDir;
  private static final String STATUS = "status";
  private static final String FAILEDCSVPROCESS = "Failed to process CSV: ";

  @Autowired
  public ITTaskManagerImpl(@ComponentImport TransactionTemplate txTemplate,
                           CSUMActiveObjectServiceImpl activeObjectService,
                           @ComponentImport SpaceManager spaceManager,
                           TaskManager taskManager,
                           ITSpaceGroupUtil spaceGroupUtil,
                           @ComponentImport ApplicationProperties applicationProperties) {
    fSpaceManager = spaceManager;
    fTxTemplate = txTemplate;
    fAos = activeObjectService;
    fTaskManager = taskManager;
    fSpaceGroupUtil = spaceGroupUtil;
    fApplicationProperties = applicationProperties;
  }


  @Override
  public Integer processCsv(final InputStream inputStream,
                            final boolean addUsers,
                            final char delimiter,
                            final String spaceKey) {
    return fTxTemplate.execute(() -> {
      try {
        Space space = fSpaceManager.getSpace(spaceKey);

        TaskType type = addUsers ? TaskType.ADD_GROUP_MEMBERS : TaskType.REMOVE_GROUP_MEMBERS;
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        // A key with no space, or no authenticated user, makes this line throw. The catch below
        // then turns that into a result of 0.
        CSUMTaskEntity taskEntity = fAos.createTaskEntity(type, space.getKey(), currentUser.getName());

        // The "uploading" status is saved before the stream is copied, so it is in place while the
        // file is written.
        taskEntity.setStatus("uploading");
        fAos.saveTaskEntity(taskEntity);
        // Sets the file name and path on the in-memory entity, which is then passed to
        // processTask. The entity is not saved again here.
        storeFileFromStream(inputStream, taskEntity);

        return fTaskManager.processTask(type, space, delimiter, false, taskEntity);
      } catch (Exception e) {
        // Logs only the message, not the stack trace.
        LOG.error("Failed to process CSV: " + e.getLocalizedMessage());
        return 0;
      }
    });
  }

  /**
   * Returns an empty string if TaskManager has no info for the id. Otherwise it polls while the
   * status is running, uploading or queued (in any letter case), at most 30 times with a 2-second
   * sleep, about 60 seconds in total. Each pass flushes the cached entity for the id before
   * sleeping, so the next read is fresh.
   */
  public String getStatus(final int id) {
    String status = "";
    LOG.debug("Gathering task status. Task id: " + id);
    Object task = fTaskManager.getTaskInfo(id);
    if (task != null) {
      Object statusObj = fTaskManager.getTaskInfo(id).get(STATUS);
      if (statusObj != null) {
        status = statusObj.toString();
      }
    }
    int counter = 0;
    while ((status.equalsIgnoreCase("running") || status.equalsIgnoreCase("uploading") || status
        .equalsIgnoreCase("queued")) && counter < 30) {
      try {
        fAos.flush(CSUMTaskEntity.class, id);
        Thread.sleep(2 * 1000);
        LOG.debug("Waiting 2 seconds before checking status again as status is currently: " + status);
      } catch (InterruptedException e) {
        LOG.error("Interrupted exception when sleeping before checking task status again. Exception: " + e);
        // Restores the interrupt flag. Later sleeps then throw at once, so the remaining passes
        // run without waiting.
        Thread.currentThread().interrupt();
      }
      Object statusObj = fTaskManager.getTaskInfo(id).get(STATUS);
      if (statusObj != null) {
        status = statusObj.toString();
      }
      counter++;
    }
    LOG.debug("After waiting a minute, status is: " + status);

    return status;
  }

  /**
   * Spins without sleeping until the status leaves running, uploading or queued, or until 30000 ms
   * have passed. The status match is case-sensitive, unlike in getStatus. It returns the
   * "successful" entry cast to Integer, or 0 when the task has no info.
   */
  public int getSuccesses(final int id) {
    Object status = fTaskManager.getTaskInfo(id).get(STATUS);
    long initialTime = System.currentTimeMillis();
    long totalTime = 0;

    while ((status.equals("running") || status.equals("uploading") || status.equals("queued")) && totalTime < 30000) {
      totalTime = System.currentTimeMillis() - initialTime;
      status = fTaskManager.getTaskInfo(id).get(STATUS);
    }
    return (Integer) ((fTaskManager.getTaskInfo(id) != null) ? fTaskManager.getTaskInfo(id).get("successful") : 0);
  }

  /**
   * Copies the stream in 8192-byte chunks into a file named after the task id, overwriting any
   * existing file. The input stream is not closed here.
   */
  public void storeFileFromStream(final InputStream is,
                                  final CSUMTaskEntity taskEntity) throws IOException {
    File storedFile = new File(getFileStorageDirectory(), String.valueOf(taskEntity.getID()));

    try (FileOutputStream outputStream = new FileOutputStream(storedFile, false)) {
      int read;
      byte[] bytes = new byte[8192];

      while ((read = is.read(bytes)) != -1) {
        outputStream.write(bytes, 0, read);
      }
    }

    taskEntity.setFilename(String.valueOf(taskEntity.getID()));
    taskEntity.setFilePath(storedFile.getAbsolutePath());
  }

  /**
   * Uses the shared home when there is one and falls back to the local home. If neither is
   * present, fHomeDir stays null and the lookup is tried again on the next call.
   */
  private File getHomeDirectory() {
    if (fHomeDir == null) {
      Optional<Path> sharedHomeDirPathOption = fApplicationProperties.getSharedHomeDirectory();
      if (sharedHomeDirPathOption.isPresent()) {
        fHomeDir = new File(sharedHomeDirPathOption.get().toUri());
      } else {
        Optional<Path> localHomeDirPathOption = fApplicationProperties.getLocalHomeDirectory();
        localHomeDirPathOption.ifPresent(path -> fHomeDir = new File(path.toUri()));
      }
    }
    return fHomeDir;
  }

  /**
   * With a null home, new File(null, "CSUM") is just the relative path "CSUM".
   * Files.createDirectory creates only this last folder and throws if its parent does not exist.
   */
  public File getFileStorageDirectory() throws IOException {
    File location = new File(getHomeDirectory(), "CSUM");
    if (!location.exists()) {
      Files.createDirectory(location.toPath());
    }
    return location;
  }

  @Override
  public Integer processRenameGroup(final Space space,
                                    final String originalGroupName,
                                    final String newGroupName,
                                    final String scope,
                                    final String cleanLocalSpacePerms,
                                    final String cleanLocalPagesPerms) {
    return fTxTemplate.execute(() -> {
      try {
        // validateRenameGroup also returns false when its own checks fail with an exception, so
        // this path returns 0 without creating a task.
        boolean renamedValid = fSpaceGroupUtil.validateRenameGroup(space, originalGroupName);
        if (renamedValid) {
          // Only an exception from this call stops the queueing, which sends control to the catch
          // and a result of 0.
          fTaskManager.canQueueRenameTask(space, originalGroupName, newGroupName);
          ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

          CSUMTaskEntity taskEntity = fAos.createTaskEntity(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER,
                                                            space.getKey(), currentUser.getName());
          taskEntity.setOriginalGroupName(originalGroupName);
          taskEntity.setNewGroupName(newGroupName);
          taskEntity.setStatus("queued");
          fAos.saveTaskEntity(taskEntity);

          return fTaskManager.processTask(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER,
                                          space,
                                          originalGroupName,
                                          taskEntity,
                                          newGroupName,
                                          currentUser,
                                          scope,
                                          cleanLocalSpacePerms,
                                          cleanLocalPagesPerms);
        }
      } catch (Exception e) {
        LOG.error(FAILEDCSVPROCESS + e.getLocalizedMessage());
      }

      return 0;
    });
  }

  @Override
  public int createDummyRenameGroupTask(final String spaceKey,
                                        final String username,
                                        final String originalGroupName,
                                        final String newGroupName) {

    // Creates a rename task that is already "running" and whose last activity is set 20 × 60 ×
    // 1000 = 1,200,000 ms before now. It returns the new task id, or 0 on failure.
    return fTxTemplate.execute(() -> {
      try {

        CSUMTaskEntity taskEntity = fAos.createTaskEntity(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER,
                                                          spaceKey, username);
        taskEntity.setOriginalGroupName(originalGroupName);
        taskEntity.setNewGroupName(newGroupName);
        taskEntity.setStatus("running");
        long twentyMinsAgo = System.currentTimeMillis() - (20 * 60 * 1000);
        Timestamp twentyMinsAgoTimestamp = new Timestamp(twentyMinsAgo);
        setTaskLastActivity(taskEntity.getID(), twentyMinsAgoTimestamp);

        fAos.saveTaskEntity(taskEntity);

        return taskEntity.getID();

      } catch (Exception e) {
        LOG.error(FAILEDCSVPROCESS + e.getLocalizedMessage());
      }

      return 0;
    });
  }

  /**
   * Returns false when no entity exists for the id, or when loading or saving it throws. It
   * reloads the entity by id before setting the timestamp and saving.
   */
  public boolean setTaskLastActivity(final Integer taskId,
                                     final Timestamp lastActivity) {
    boolean updateSuccess = false;
    CSUMTaskEntity task = fAos.getTaskEntity(taskId);
    if (task != null) {
      try {
        CSUMTaskEntity taskInTransaction = fAos.getTaskEntity(taskId);
        taskInTransaction.setLatestActivity(lastActivity);
        fAos.saveTaskEntity(taskInTransaction);
        updateSuccess = true;
      } catch (Exception e) {
        LOG.error(FAILEDCSVPROCESS + e.getLocalizedMessage());
      }
    }
    return updateSuccess;
  }

  @Override
  public void clearAllTasksForSpace() {
    // Takes no space argument. It asks the service to delete the tasks submitted before the
    // current time.
    fAos.deleteTasksSubmittedBefore(LocalDateTime.now());
  }
}
