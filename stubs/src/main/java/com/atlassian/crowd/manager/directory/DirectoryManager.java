/* Stand-in for Crowd's DirectoryManager (the host; not rebuilt). */
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.group.Group;

public interface DirectoryManager {
	Group findGroupByName(long directoryId, String groupName) throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;
}
