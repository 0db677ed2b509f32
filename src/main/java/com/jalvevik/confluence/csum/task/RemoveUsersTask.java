/*
 * Removes one user from one group per CSV row within a space. processRecord first makes the
 * initiator the thread's authenticated user, then validates the user from field 0 against the
 * space. It requires the group from field 1 to exist and to be neither blocklisted nor a global
 * permission group. removeValidUserFromGroup then calls SpaceGroupUtil.removeGroupMembers and
 * treats the removal as successful unless the user appears in the returned failure list. The
 * finally block always records the outcome on the task entity through AbstractTask.saveTaskEntity.
 */
package com.jalvevik.confluence.csum.task;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.jalvevik.confluence.csum.ao.CSUMTaskEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;

import java.util.List;

import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveUsersTask extends AbstractTask
{

	private static final Logger LOG = LoggerFactory.getLogger(RemoveUsersTask.class);

	private final GroupManager fGroupManager;
	private final SpaceGroupUtil fSpaceGroupUtil;
	private final UserAccessor fUserAccessor;

	private final String fFilePath;
	private final ConfluenceUser fInitiator;
	private final Space fSpace;
	private final ICSUMActiveObjectService fAos;
	private final boolean fWillNotify;

	public RemoveUsersTask(String filePath, ConfluenceUser initiator, Space space, GroupManager groupManager, SpaceGroupUtil spaceGroupUtil, UserAccessor userAccessor, ICSUMActiveObjectService aos, boolean willNotify)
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
		return "Removing memberships from CSV";
	}

	@Override
	public boolean processRecord(CSVRecord csvRecord, int taskEntityId)
	{
		boolean isSuccessfulUser = false;
		// The entity is reloaded per row so each save builds on the previous one; if it is null,
		// the row is not recorded and returns false.
		CSUMTaskEntity taskEntity = fAos.getTaskEntity(taskEntityId);
		if (taskEntity != null)
		{
			String successfulUsersStr = taskEntity.getSuccessfulUsers();
			String unsuccessfulUsersStr = taskEntity.getUnsuccessfulUsers();
			String userNameVal = csvRecord.get(0).trim();
			String groupNameVal = csvRecord.get(1).trim();
			try
			{
				// Makes code that reads the current authenticated user on this thread see the
				// initiator during validation and removal.
				AuthenticatedUserThreadLocal.set(fInitiator);
				SpaceGroupUtil.OperationResult<ConfluenceUser> userValidationResult = fSpaceGroupUtil.validateCSVUsers(fSpace, userNameVal);
				if (!userValidationResult.successes.isEmpty())
				{
					Group group = fGroupManager.getGroup(groupNameVal);
					if (group != null)
					{
						// A missing, blocklisted or global-permission group leaves the result
						// false without a log entry here.
						if (fSpaceGroupUtil.isNotABlocklistedGroup(group) && fSpaceGroupUtil.isNotGlobalPermissionGroup(group))
						{
							isSuccessfulUser = removeValidUserFromGroup(userNameVal, groupNameVal, userValidationResult);
						}
					}
				}
				else
				{
					LOG.error("Empty userValidationResult.successes. name: " + userNameVal + " not associated with a valid User.");
				}
			}
			catch (Exception e)
			{
				LOG.error("Exception thrown in addValidUserToGroup, could not remove user: " + userNameVal, e);
			}
			finally
			{
				// Runs on every path, including exceptions, so each processed row adds exactly one
				// entry to a list.
				AbstractTask.saveTaskEntity(taskEntity, isSuccessfulUser, successfulUsersStr, unsuccessfulUsersStr, userNameVal, fUserAccessor, fAos);
			}
		}
		return isSuccessfulUser;
	}

	private boolean removeValidUserFromGroup(String userNameVal, String groupNameVal, SpaceGroupUtil.OperationResult<ConfluenceUser> userValidationResult) throws AuthorizationException, SpaceGroupPatternMismatchException, EntityException, DuplicateException
	{
		boolean ret = false;
		Group selectedGroup = fGroupManager.getGroup(groupNameVal);
		if (selectedGroup != null)
		{
			if (fSpaceGroupUtil.isNotABlocklistedGroup(selectedGroup))
			{
				// Only the first validated user is considered; if it is null, ret stays false with
				// no log.
				ConfluenceUser aUser = userValidationResult.successes.get(0);
				if (aUser != null)
				{
					LOG.debug("Attempting to remove valid user: " + aUser.getName() + " from Group: " + selectedGroup.getName());
					// Passes the raw CSV user value and an empty string for the fourth argument;
					// the result lists the names that could not be removed.
					List<String> failedToRemoveList = fSpaceGroupUtil.removeGroupMembers(fSpace, groupNameVal, userNameVal, "", fInitiator);

					// Success means the validated user's name is absent from the failure list: a
					// result of ["bob"] still counts "alice" as removed.
					if (!failedToRemoveList.contains(aUser.getName()))
					{
						ret = true;
					}
				}
			}
			else
			{
				LOG.error("group: " + groupNameVal + " is a blocklisted group by your system admin. Could not remove user: " + userNameVal);
			}
		}
		else
		{
			LOG.error("value: " + groupNameVal + " found no matching groups. Could not remove user: " + userNameVal);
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
		return TaskType.REMOVE_GROUP_MEMBERS;
	}

	@Override
	public Space getSpace()
	{
		return fSpace;
	}

	@Override
	public int getExpectedFieldCount()
	{
		// Rows must have exactly two fields; any other count aborts the removal run at that row.
		return 2;
	}

	@Override
	public boolean willNotify()
	{
		return fWillNotify;
	}
}
