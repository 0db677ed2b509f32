/* Stand-in for Confluence's UserAccessor implementation (the host; not rebuilt), over the stand-in's store. */
package com.atlassian.confluence.user;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.DefaultPager;
import com.atlassian.user.search.query.Query;
import com.atlassian.user.security.password.Credential;

import standin.Store;

public class StandInUserAccessor implements UserAccessor {
	private final Store fStore;

	public StandInUserAccessor(Store store) {
		fStore = store;
	}

	@Override
	public ConfluenceUser getUserByName(String name) {
		return fStore.getUser(name);
	}

	@Override
	public ConfluenceUser getUserByKey(UserKey key) {
		return key == null ? null : fStore.getUserByKey(key.getStringValue());
	}

	@Override
	public ConfluenceUser getExistingUserByKey(UserKey key) {
		return getUserByKey(key);
	}

	@Override
	public ConfluenceUser createUser(User template, Credential credential) {
		String password = credential == null ? UUID.randomUUID().toString() : credential.getValue();
		return fStore.addUser(template.getName(), password, template.getEmail(), template.getFullName());
	}

	@Override
	public Group getGroup(String name) {
		return fStore.getGroup(name);
	}

	@Override
	public SearchResult<Group> findGroups(Query<Group> query) {
		return new DefaultPager<>(fStore.getGroups().stream().filter(g -> query.matches(g.getName())).collect(Collectors.toList()));
	}

	@Override
	public List<String> getMemberNamesAsList(Group group) {
		return fStore.getMemberNames(group.getName());
	}

	@Override
	public Iterable<ConfluenceUser> getMembers(Group group) {
		List<ConfluenceUser> members = new ArrayList<>();
		for (String name : fStore.getMemberNames(group.getName())) {
			members.add(fStore.getUser(name));
		}
		return members;
	}

	@Override
	public ProfilePictureInfo getUserProfilePicture(User user) {
		// Every user gets the same fixed default picture here, unlike Confluence, which gives a
		// user's own uploaded picture when one is set.
		return new ProfilePictureInfo("/images/icons/profilepics/default.svg");
	}

	@Override
	public boolean isDeactivated(User user) {
		return user == null || !user.isActive();
	}

	@Override
	public boolean isDeactivated(String userName) {
		return isDeactivated(fStore.getUser(userName));
	}
}
