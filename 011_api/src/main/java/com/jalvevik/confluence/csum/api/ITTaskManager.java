package com.jalvevik.confluence.csum.api;

import com.atlassian.confluence.spaces.Space;

import java.io.InputStream;
import java.sql.Timestamp;

/**
 * Interface to the task manager.
 *
 */
public interface ITTaskManager {

	/**
	 * Creates dummy task progress bean so we can show something when page reloads.
	 * @param pSpace          Space
	 * @param pOldGroup       Old group name
	 * @param pNewGroup       Group name
	 * @param pType           Type
	 */
	int createDummyRenameGroupTask(String pSpace, String pOldGroup, String pNewGroup, String pType);
	
	/**
	 * Set last activity date for the task.
	 * @param pSpace          Task id
	 * @param pVal            Last activity date
	 */
	boolean setTaskLastActivity(Integer pSpace,Timestamp pVal);
	
	void clearAllTasksForSpace();

	/**
	 * Process Rename Group.
	 * @param pSpace        Space
	 * @param pOldGroup     Old group
	 * @param pNewGroup     New group
	 * @param pUsers        Users
	 * @param pType         Type
	 * @param desc          Description used to identify the task
	 */
    Integer processRenameGroup(final Space pSpace,
                            final String pOldGroup,
                            final String pNewGroup,
                            final String pUsers,
                            final String pType,
                            final String desc);

	/**
	 * Processes CSV File.
	 * @param pCsvFile       CSV file stream
	 * @param aJustDeleteGroups  Boolean true if only deleting groups
	 * @param aStartWithLine     Starting line
	 * @param desc               Description used to identify the task
	*/
    Integer processCsv(InputStream pCsvFile,
                   boolean aJustDeleteGroups,
                   char aStartWithLine,
                   String desc);

	String getStatus(int aId);

	/**
	 * Gets the number of successes.
	 * @param aId       Task id
	 * @return int		The number of successes
	 */
	int getSuccesses(int aId);
	
	
}
