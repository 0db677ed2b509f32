/* Stand-in for atlassian-user's GroupManager (the host's user store; not rebuilt). */
package com.atlassian.user;

import com.atlassian.user.search.page.Pager;

public interface GroupManager {
	Group getGroup(String name) throws EntityException;

	Pager<Group> getGroups() throws EntityException;

	Pager<String> getMemberNames(Group group) throws EntityException;

	boolean hasMembership(Group group, User user) throws EntityException;

	void addMembership(Group group, User user) throws EntityException;

	void removeMembership(Group group, User user) throws EntityException;

	Group createGroup(String name) throws EntityException;

	void removeGroup(Group group) throws EntityException;
}
