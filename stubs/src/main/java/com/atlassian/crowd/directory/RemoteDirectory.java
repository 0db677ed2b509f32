/* Stand-in for Crowd's RemoteDirectory (the host; not rebuilt). */
package com.atlassian.crowd.directory;

import java.util.List;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.search.query.entity.EntityQuery;

public interface RemoteDirectory {
	List<User> searchUsers(EntityQuery<User> query) throws OperationFailedException;
}
