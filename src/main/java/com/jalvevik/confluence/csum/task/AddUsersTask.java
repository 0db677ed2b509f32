/*
 * Adds one user to one group per CSV row within a space. processRecord takes the user from field 0
 * and the group from field 1 and validates the user against the space through SpaceGroupUtil. It
 * then requires the group to exist and to be neither blocklisted nor a global permission group
 * before addValidUserToGroup performs the add as the initiator. Whatever the outcome, the finally
 * block records the user on the task entity through AbstractTask.saveTaskEntity. AbstractTask.run
 * calls processRecord once per row, inside a transaction.
 */
package com.jalvevik.confluence.csum.task;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.jalvevik.confluence.csum.ao.CSUMTaskEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;

import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddUsersTask extends AbstractTask
{

	private static final Logger LOG = LoggerFactory.getLogger(AddUsersTask.class);

	private final GroupManager fGroupManager;
	private final SpaceGroupUtil fSpaceGroupUtil;
	private final UserAccessor fUserAccessor;

	/**
	 * CSV file that AbstractTask.processCsv opens through getFilePath.
	 */
	private final String fFilePath;
	private final ConfluenceUser fInitiator;
	private final Space fSpace;
	private final ICSUMActiveObjectService fAos;
	private final boolean fWillNotify;

	public AddUsersTask(String filePath, ConfluenceUser initiator, Space space, GroupManager groupManager, SpaceGroupUtil spaceGroupUtil, UserAccessor userAccessor, ICSUMActiveObjectService aos, boolean willNotify)
	{
		fInitiator = initiator;
		fSpace = space;
		fGroupManager = groupManager;
		fUserAccessor = userAccessor;
		fFilePath = filePath;
		fSpaceGroupUtil = spaceGroupUtil;
		fAos = aos;
		fWillNotify = willNotify;
	}

	@Override
	public String getName()
	{
		return "Importing memberships from CSV";
	}

	@Override
	public boolean processRecord(CSVRecord csvRecord, int taskEntityId)
	{
		boolean isSuccessfulUser = false;
		// The entity is reloaded for every row so the totals and lists build on the previous row's
		// save. If it is null, nothing is recorded and the row returns false.
		CSUMTaskEntity taskEntity = fAos.getTaskEntity(taskEntityId);
		if (taskEntity != null)
		{
			// These are captured before the operation and handed to saveTaskEntity, which appends
			// this row's user to one of them.
			String successfulUsersStr = taskEntity.getSuccessfulUsers();
			String unsuccessfulUsersStr = taskEntity.getUnsuccessfulUsers();
			String userNameVal = csvRecord.get(0).trim();
			String groupNameVal = csvRecord.get(1).trim();
			try
			{
				SpaceGroupUtil.OperationResult<ConfluenceUser> userValidationResult = fSpaceGroupUtil.validateCSVUsers(fSpace, userNameVal);

				if (!userValidationResult.successes.isEmpty())
				{
					Group group = fGroupManager.getGroup(groupNameVal);
					if (group != null)
					{
						// A group that fails either check, or a missing group, leaves the result
						// false without a log entry and is recorded as unsuccessful.
						if (fSpaceGroupUtil.isNotABlocklistedGroup(group) && fSpaceGroupUtil.isNotGlobalPermissionGroup(group))
						{
							isSuccessfulUser = addValidUserToGroup(userNameVal, groupNameVal, userValidationResult);
						}
					}
				}
				else
				{
					LOG.debug("Empty userValidationResult.successes. name: " + userNameVal + " not associated with a valid User.");
				}
			}
			catch (Exception e)
			{
				LOG.error("Exception thrown in addValidUserToGroup, could not add user: " + userNameVal, e);
			}
			finally
			{
				AbstractTask.saveTaskEntity(taskEntity, isSuccessfulUser, successfulUsersStr, unsuccessfulUsersStr, userNameVal, fUserAccessor, fAos);
			}
		}

		return isSuccessfulUser;
	}

	/**
	 * Looks the group up again and repeats the blocklist check, then adds only the first validated
	 * user with the final flag false. It returns whatever addSingleUserToGroup reports.
	 */
	private boolean addValidUserToGroup(String userNameVal, String groupNameVal, SpaceGroupUtil.OperationResult<ConfluenceUser> userValidationResult) throws EntityException, AuthorizationException
	{
		boolean ret = false;
		Group selectedGroup = fGroupManager.getGroup(groupNameVal);
		if (selectedGroup != null)
		{
			if (fSpaceGroupUtil.isNotABlocklistedGroup(selectedGroup))
			{
				ConfluenceUser aUser = userValidationResult.successes.get(0);
				if (aUser != null)
				{
					LOG.debug("Attempting to add valid user: " + aUser.getName() + " into Group: " + selectedGroup.getName());

					ret = fSpaceGroupUtil.addSingleUserToGroup(aUser, selectedGroup, fSpace, fInitiator, false);

				}
				else
				{
					LOG.error("User by name: " + userNameVal + " was valid, but could not be found for adding to group: " + groupNameVal);
				}
			}
			else
			{
				LOG.error("group: " + groupNameVal + " is a blocklisted group by your system admin. Could not add user: " + userNameVal);
			}
		}
		else
		{
			LOG.error("value: " + groupNameVal + " found no matching groups. Could not add user: " + userNameVal);
		}
		return ret;
	}

	@Override
	public ConfluenceUser getInitiatingUser()
	{
		return fInitiator;
	}

	@Override
	public String getFilePath()
	{
		return fFilePath;
	}

	@Override
	public TaskType getTaskType()
	{
		return TaskType.ADD_GROUP_MEMBERS;
	}

	@Override
	public Space getSpace()
	{
		return fSpace;
	}

	@Override
	public int getExpectedFieldCount()
	{
		// Rows must have exactly two fields; a third column makes AbstractTask abort the import at
		// that row.
		return 2;
	}

	@Override
	public boolean willNotify()
	{
		return fWillNotify;
	}


}
