/*
 * Runs group-member CSV uploads and group-rename transfers as persisted tasks, and lets callers
 * poll those tasks. Each public operation except clearAllTasksForSpace wraps its work in a SAL
 * transaction callback. Inside those callbacks, exceptions are logged and turned into 0 or false
 * instead of being thrown. processCsv creates a task entity and marks it "uploading". It then
 * copies the stream to a file named after the entity ID under the shared-home CSUM directory and
 * hands the task to TaskManager. getStatus and getSuccesses keep re-reading TaskManager's task
 * info while the status is "running", "uploading" or "queued".
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ITTaskManagerImpl implements ITTaskManager {
    /**
     * log4j property for the class.
     */
    private static final Logger LOG = LogManager.getLogger(ITTaskManagerImpl.class);

    /**
     * String which refers to test.
     */
    public static final String TEST = "test";
    
    /**
     * Key into the map returned by TaskManager.getTaskInfo, read by both polling methods.
     */
    private static final String STATUS = "status";
    /**
     * Prefix for the error log in every catch block below, the rename and last-activity ones
     * included.
     */
    private static final String FAILEDCSVPROCESS = "Failed to process CSV: ";
    
    private final TransactionTemplate fTxTemplate;
    private final CSUMActiveObjectServiceImpl fAos;
    private final SpaceManager fSpaceManager;
    private final TaskManager fTaskManager;
    private final BootstrapManager fBootstrapManager;
    private final ITSpaceGroupUtil fSpaceGroupUtil;

	@Autowired
	public ITTaskManagerImpl(@ComponentImport final TransactionTemplate txTemplate,
			final CSUMActiveObjectServiceImpl activeObjectService, @ComponentImport final SpaceManager spaceManager,
			final TaskManager taskManager, @ComponentImport final BootstrapManager bm,
			final ITSpaceGroupUtil spaceGroupUtil) {
		fSpaceManager = spaceManager;
		fTxTemplate = txTemplate;
		fAos = activeObjectService;
		fTaskManager = taskManager;
		fBootstrapManager = bm;
		fSpaceGroupUtil = spaceGroupUtil;
	}
	
	/**
	 * Processes the input stream.
	 */
	@Override
	public Integer processCsv(InputStream inputStream, boolean addUsers, char delimiter, String spaceKey){
		// The result is whatever the callback returns, so callers get 0 on failure rather than an
		// exception.
		return (Integer) fTxTemplate.execute(
				new TransactionCallback<Integer>(){
					@Override
					public Integer doInTransaction(){
						try{
							Space space = fSpaceManager.getSpace(spaceKey);
			
							// addUsers true selects ADD_GROUP_MEMBERS and false selects
							// REMOVE_GROUP_MEMBERS. The same type goes to both the entity and
							// processTask.
							TaskType type = addUsers ? TaskType.ADD_GROUP_MEMBERS : TaskType.REMOVE_GROUP_MEMBERS;
							
							ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
							
							CSUMTaskEntity taskEntity = fAos.createTaskEntity(type, space.getKey(), currentUser.getName());
							
							// "uploading" is one of the pending statuses in getStatus, so pollers
							// keep waiting while the file is written.
							taskEntity.setStatus("uploading");
							taskEntity.save();
							
							// The file must exist, and its name and path must be set on the
							// entity, before processTask runs.
							storeFileFromStream(inputStream, taskEntity);
							
							return fTaskManager.processTask(type, space, delimiter, false, taskEntity);
						} catch (Exception e){
							LOG.error(FAILEDCSVPROCESS + e.getLocalizedMessage());
							return 0;
						}
					}
				}
				);
	}

	@Override
	public String getStatus(int id) {
		return (String) fTxTemplate.execute(
				new TransactionCallback<String>(){
					@Override
					public String doInTransaction(){
						LOG.debug("Gathering task status. Task id: " + id);
						// Starts as an empty string, so an ID with no task info skips the loop and
						// returns "".
						Object status = "";
						Object task = fTaskManager.getTaskInfo(id);
						if (task != null) {
							status = fTaskManager.getTaskInfo(id).get(STATUS);
						}
						int counter = 0;
						// At most 30 checks about 2 seconds apart, so roughly a minute. After
						// that, the current status is returned even if it is still pending.
						while ((status.equals("running") || status.equals("uploading") || status.equals("queued")) && counter < 30){
							try {
								// Asks the active-object service to flush the cached entity for
								// this ID, so the next read can see updates made elsewhere.
								fAos.flush(CSUMTaskEntity.class, id);
								Thread.sleep(2000);
								LOG.debug("Waiting 2 seconds before checking status again as status is currently: " + status);
							} catch (InterruptedException e) {
								// An interrupt is only logged, and the loop goes on to the next
								// check.
								LOG.error("Interrupted exception when sleeping before checking task status again. Exception: " + e);
							}
							status = fTaskManager.getTaskInfo(id).get(STATUS);
							counter++;
						}
						LOG.debug("After waiting a minute, status is: " + status);
						return status.toString();
					}
				}
				);
	}

	/**
	 * input an integer to get the number of successful items of the task
	 * @param id Task Entity for which the successes have to be returned 
	 * @return number of successful items of the task
	 */
	@Override
	public int getSuccesses(int id) {
		return (Integer) fTxTemplate.execute(
				new TransactionCallback<Integer>(){
					@Override
					public Integer doInTransaction(){
						Object status = fTaskManager.getTaskInfo(id).get(STATUS);
						long initialTime = System.currentTimeMillis();
						long totalTime = 0;
						// Re-reads the status without sleeping until it leaves the pending set or
						// 30000 ms have passed since initialTime.
						while ((status.equals("running") || status.equals("uploading") || status.equals("queued")) 
								&& totalTime < 30000L){
							totalTime = System.currentTimeMillis() - initialTime;
							status = fTaskManager.getTaskInfo(id).get(STATUS);
						}
						// Returns the task info's "successful" entry, or 0 when there is no info
						// for the ID.
						return (Integer) (fTaskManager.getTaskInfo(id) != null ? fTaskManager.getTaskInfo(id).get("successful") : 0);
					}
				}
				);
	}

	/**
	 * getting and storing file from stream
	 * @param is
	 * @param taskEntity
	 * @throws IOException
	 */
	public void storeFileFromStream(InputStream is, CSUMTaskEntity taskEntity) throws IOException {
		// The file is named after the entity ID. For example, ID 42 becomes <shared home>/CSUM/42.
		File storedFile = new File(getFileStorageDirectory(), String.valueOf(taskEntity.getID()));
		// The false argument truncates any existing file with the same name rather than appending
		// to it.
		try (FileOutputStream outputStream = new FileOutputStream(storedFile, false)){
			final byte[] bytes = new byte[8192];
			int read;
			// read returns -1 at end of stream. Only the bytes actually read are written, so a
			// short final read adds no stale buffer data.
			while ((read = is.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
		}
		
		// These setters do not call save(). Persisting them is left to the code around this call.
		taskEntity.setFilename(String.valueOf(taskEntity.getID()));
		taskEntity.setFilePath(storedFile.getAbsolutePath());
	}
	
	/**
	 * Just a directory path storage
	 * @return File of directory path where files can be stored
	 * @throws IOException
	 */
	public File getFileStorageDirectory() throws IOException {
		File location = new File(fBootstrapManager.getSharedHome(), "CSUM");
		if (!location.exists()) {
			// Files.createDirectory creates only this one level. It throws if the shared home is
			// missing or the directory appears between the check and the call.
			Files.createDirectory(location.toPath());
		}
		
		return location;
	}

    @Override
    public Integer processRenameGroup(Space space, String originalGroupName,
                                      String newGroupName) {
        return (Integer) fTxTemplate.execute(new TransactionCallback<Integer>() {
            @Override
            public Integer doInTransaction() {
                try {

                    // The boolean from the space group util decides everything. When it is false,
                    // no task entity is created and 0 is returned.
                    boolean renamedValid = fSpaceGroupUtil.renameGroup(space, originalGroupName);
                    if (renamedValid) {
                        // Any exception thrown here stops the method before an entity exists, and
                        // the catch returns 0.
                        fTaskManager.canQueueRenameTask(space, originalGroupName, newGroupName);

                        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

                        final CSUMTaskEntity taskEntity = fAos.createTaskEntity(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER,
                                space.getKey(), currentUser.getName());
                        taskEntity.setOriginalGroupName(originalGroupName);
                        taskEntity.setNewGroupName(newGroupName);
                        // "queued" counts as pending in getStatus.
                        taskEntity.setStatus("queued");
                        taskEntity.save();

                        return fTaskManager.processTask(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER, space, originalGroupName,
                                taskEntity, newGroupName, currentUser);
                    } else {
                    	return 0;
                    }
                } catch (Exception e) {
                    LOG.error(FAILEDCSVPROCESS + e.getLocalizedMessage());
                    return 0;
                }
            }
        });
    }

    @Override
    public int createDummyRenameGroupTask(String spaceKey, String username, String originalGroupName,
                                           String newGroupName) {
        return (Integer) fTxTemplate.execute(new TransactionCallback<Integer>() {
            @Override
            public Integer doInTransaction() {
                try {
                    // The space key and username are used as given, without the Space or
                    // current-user lookups that processRenameGroup does.
                    final CSUMTaskEntity taskEntity = fAos.createTaskEntity(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER,
                            spaceKey, username);
                    taskEntity.setOriginalGroupName(originalGroupName);
                    taskEntity.setNewGroupName(newGroupName);
                    taskEntity.setStatus("running");
                    // 1000 * 60 * 20 = 1,200,000 ms, which is twenty minutes. The long literals
                    // keep the arithmetic in long.
                    long twentyMinsAgo = System.currentTimeMillis() - (1000L * 60L * 20L);
                    Timestamp twentyMinsAgoTimestamp = new Timestamp(twentyMinsAgo);
                    // Goes through setTaskLastActivity, which loads the entity by ID and saves it
                    // in its own callback.
                    setTaskLastActivity(taskEntity.getID(), twentyMinsAgoTimestamp);
                    taskEntity.save();

                    // The new task ID, or 0 from the catch on failure.
                    return taskEntity.getID();
                } catch (Exception e) {
                    LOG.error(FAILEDCSVPROCESS + e.getLocalizedMessage());
                    return 0;
                }
            }
        });
    }

    @Override
    public boolean setTaskLastActivity(Integer taskId, Timestamp lastActivity) {
        // Looked up before any transaction. When no entity has this ID, the method returns true
        // without changing anything.
        final CSUMTaskEntity task = fAos.getTaskEntity(taskId);
        if (task != null) {
            return (boolean) fTxTemplate.execute(new TransactionCallback<Boolean>() {
                @Override
                public Boolean doInTransaction() {
                    try {
                        // The entity is fetched again inside the callback, so the update is made
                        // on an instance loaded in this transaction.
                        final CSUMTaskEntity taskInTransaction = fAos.getTaskEntity(taskId);
                        taskInTransaction.setLatestActivity(lastActivity);
                        taskInTransaction.save();

                        return true;
                    } catch (Exception e) {
                        LOG.error(FAILEDCSVPROCESS + e.getLocalizedMessage());
                        return false;
                    }
                }
            });
        } else {
            return true;
        }
    }

    @Override
    public void clearAllTasksForSpace() {
        // Deletes every task submitted before the current time, regardless of space.
        fAos.deleteTasksSubmittedBefore(LocalDateTime.now());
    }
}
