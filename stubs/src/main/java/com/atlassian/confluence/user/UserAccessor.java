/* Stand-in for Confluence's UserAccessor (the host; not rebuilt). */
package com.atlassian.confluence.user;

import java.util.List;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.query.Query;
import com.atlassian.user.security.password.Credential;

/**
 * Declares only a few of the methods of Confluence's UserAccessor.
 */
public interface UserAccessor {
	ConfluenceUser getUserByName(String name);

	ConfluenceUser getUserByKey(UserKey key);

	ConfluenceUser getExistingUserByKey(UserKey key);

	ConfluenceUser createUser(User template, Credential credential);

	Group getGroup(String name);

	SearchResult<Group> findGroups(Query<Group> query);

	List<String> getMemberNamesAsList(Group group);

	Iterable<ConfluenceUser> getMembers(Group group);

	ProfilePictureInfo getUserProfilePicture(User user);

	boolean isDeactivated(User user);

	boolean isDeactivated(String userName);
}
