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
	 * @param pSpaceKey       Space key
	 * @param pUsername       Username of the task creator
	 * @param pOldGroup       Old group name
	 * @param pNewGroup       Group name
	 */
	int createDummyRenameGroupTask(String pSpaceKey, String pUsername, String pOldGroup, String pNewGroup);
	
	/**
	 * Set last activity date for the task.
	 * @param pTaskId         Task id
	 * @param pVal            Last activity date
	 */
	boolean setTaskLastActivity(Integer pTaskId,Timestamp pVal);
	
	/**
	 * Takes no space key or task id, so the caller cannot narrow which tasks this call clears.
	 */
	void clearAllTasksForSpace();

	/**
	 * Process Rename Group.
	 * @param pSpace        Space
	 * @param pOldGroup     Old group
	 * @param pNewGroup     New group
	 * @param pScope        Scope of the permission transfer
	 * @param pCleanLocalSpacePerms  Clean-up scope for the old group's space permissions
	 * @param pCleanLocalPagesPerms  Clean-up scope for the old group's page permissions
	 */
    Integer processRenameGroup(final Space pSpace,
                            final String pOldGroup,
                            final String pNewGroup,
                            final String pScope,
                            final String pCleanLocalSpacePerms,
                            final String pCleanLocalPagesPerms);

	/**
	 * Processes CSV File.
	 * @param pCsvFile       CSV file stream
	 * @param aAddUsers          Boolean true if adding group members, false if removing them
	 * @param aDelimiter         CSV delimiter
	 * @param pSpaceKey          Space key
	*/
    Integer processCsv(InputStream pCsvFile,
                   boolean aAddUsers,
                   char aDelimiter,
                   String pSpaceKey);

	/**
	 * Takes a primitive int, so passing a null Integer from processRenameGroup or processCsv
	 * throws NullPointerException on unboxing. aId is the same task id getSuccesses takes.
	 */
	String getStatus(int aId);

	/**
	 * Gets the number of successes.
	 * @param aId       Task id
	 * @return int		The number of successes
	 */
	int getSuccesses(int aId);
	
	
}
