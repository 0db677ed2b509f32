/*
 * Active Objects entity for one background task, stored in the table named "tasks", where each
 * getter and setter pair maps to one column. A row records the initiating user, the file the task
 * works on, its type and status as strings, and submitted, started, finished and latest-activity
 * timestamps. It also holds a message with its arguments, plus totals and lists of users that
 * succeeded or failed. The later column groups hold parameters used only by group-rename and
 * permission-cleanup tasks.
 */
package com.jalvevik.confluence.csum.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("tasks")
public interface CSUMTaskEntity extends Entity {
	
	public String getFilePath();
	public void setFilePath(String filePath);
	public String getFilename();
	public void setFilename(String filename);

	public String getTaskType();
	public void setTaskType(String taskType);

	public String getInitiatingUser();
	public void setInitiatingUser(String initiatingUser);
	public String getSpaceKey();
	public void setSpaceKey(String spaceKey);
	
	public Timestamp getSubmitted();
	public void setSubmitted(Timestamp submitted);
	public Timestamp getStarted();
	public void setStarted(Timestamp started);
	public Timestamp getFinished();
	public void setFinished(Timestamp finished);
	
	public String getStatus();
	public void setStatus(String status);
	
	public String getMessage();
	public void setMessage(String message);
	public String getMessageArgs();
	public void setMessageArgs(String messageArgs);
	
	public int getSuccessfulTotal();
	public void setSuccessfulTotal(int successfulTotal);
	/**
	 * UNLIMITED lifts Active Objects' default string length cap so long user lists fit. It is
	 * applied to both the getter and the setter of each list column.
	 */
	@StringLength(StringLength.UNLIMITED)
	public String getSuccessfulUsers();
	@StringLength(StringLength.UNLIMITED)
	public void setSuccessfulUsers(String successfulUsers);
	@StringLength(StringLength.UNLIMITED)
	public String getUnsuccessfulUsers();
	@StringLength(StringLength.UNLIMITED)
	public void setUnsuccessfulUsers(String unsuccessfulUsers);
	public int getUnsuccessfulTotal();
	public void setUnsuccessfulTotal(int unsuccessfulTotal);
	public Timestamp getLatestActivity();
	public void setLatestActivity(Timestamp latestActivity);
	
	/*
	 * rename group specific 
	 */
	void setOriginalGroupName(String originalGroupName);
	String getOriginalGroupName();
	void setNewGroupName(String newGroupName);
	String getNewGroupName();
	void setRenameScope(String renameScope);
	String getRenameScope();
	
	/*
	 * clean space permissions specific 
	 */
	void setCleanSpacePermsScope(String cleanSpacePermsScope);
	public String getCleanSpacePermsScope();
	/*
	 * clean page permissions specific 
	 */
	void setCleanPagePermsScope(String cleanPagePermsScope);
	public String getCleanPagePermsScope();
	
}
