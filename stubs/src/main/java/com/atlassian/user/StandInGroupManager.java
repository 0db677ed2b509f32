/* Stand-in for atlassian-user's group and user managers (the host's user store; not rebuilt), over the stand-in's store. */
package com.atlassian.user;

import java.util.ArrayList;

import com.atlassian.user.impl.EntityMissingException;
import com.atlassian.user.search.page.DefaultPager;
import com.atlassian.user.search.page.Pager;

import standin.Store;

public class StandInGroupManager implements GroupManager, UserManager {
	private final Store fStore;

	public StandInGroupManager(Store store) {
		fStore = store;
	}

	@Override
	public Group getGroup(String name) {
		return fStore.getGroup(name);
	}

	@Override
	public Pager<Group> getGroups() {
		return new DefaultPager<>(new ArrayList<Group>(fStore.getGroups()));
	}

	@Override
	public Pager<String> getMemberNames(Group group) {
		return new DefaultPager<>(fStore.getMemberNames(group.getName()));
	}

	@Override
	public boolean hasMembership(Group group, User user) {
		return group != null && user != null && fStore.isMember(group.getName(), user.getName());
	}

	@Override
	public void addMembership(Group group, User user) throws EntityException {
		check(group, user);
		fStore.addMember(group.getName(), user.getName());
	}

	@Override
	public void removeMembership(Group group, User user) throws EntityException {
		check(group, user);
		fStore.removeMember(group.getName(), user.getName());
	}

	@Override
	public Group createGroup(String name) {
		return fStore.createGroup(name);
	}

	@Override
	public void removeGroup(Group group) throws EntityException {
		check(group, null);
		// a group since renamed to another case (Store.createGroup) is no longer there under its old name
		if (fStore.getGroup(group.getName()).getName().equals(group.getName())) {
			fStore.removeGroup(group.getName());
		}
	}

	@Override
	public User getUser(String name) {
		return fStore.getUser(name);
	}

	@Override
	public boolean isCreative() {
		return true;
	}

	private void check(Group group, User user) throws EntityException {
		if (group == null || fStore.getGroup(group.getName()) == null) {
			throw new EntityMissingException("No such group: " + group);
		}
		if (user != null && fStore.getUser(user.getName()) == null) {
			throw new EntityMissingException("No such user: " + user.getName());
		}
	}
}
