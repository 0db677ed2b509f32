/* Stand-in for Crowd's embedded services (the host; not rebuilt): one internal directory over the stand-in's store. */
package com.atlassian.crowd.embedded.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.search.query.entity.EntityQuery;

import standin.Store;

public class StandInCrowd implements CrowdService, CrowdDirectoryService, DirectoryInstanceLoader, DirectoryManager {
	public static final long DIRECTORY_ID = 1L;
	/**
	 * The only directory: the host may list several, but here findAllDirectories gives just this
	 * one and findGroupByName accepts only its id.
	 */
	private static final Directory INTERNAL = new Directory() {
		@Override
		public Long getId() {
			return DIRECTORY_ID;
		}

		@Override
		public String getName() {
			return "Confluence Internal Directory";
		}

		@Override
		public String getImplementationClass() {
			return "com.atlassian.crowd.directory.InternalDirectory";
		}

		@Override
		public boolean isActive() {
			return true;
		}
	};
	private final Store fStore;

	public StandInCrowd(Store store) {
		fStore = store;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> Iterable<T> search(EntityQuery<T> query) {
		List<T> found = new ArrayList<>();
		List<?> candidates = query.getEntityDescriptor().isUser() ? fStore.getUsers() : fStore.getGroups();
		for (Object candidate : candidates) {
			if (query.getSearchRestriction().test(properties(candidate))) {
				found.add((T) candidate);
			}
		}
		int from = Math.min(query.getStartIndex(), found.size());
		return found.subList(from, Math.min(found.size(), from + query.getMaxResults()));
	}

	private static Function<String, String> properties(Object entity) {
		if (entity instanceof User) {
			User user = (User) entity;
			// Any property name other than displayName and email matches against the user name,
			// and a group matches on its name for every property.
			return name -> "displayName".equals(name) ? user.getDisplayName() : "email".equals(name) ? user.getEmailAddress() : user.getName();
		}
		return name -> ((com.atlassian.crowd.embedded.api.Group) entity).getName();
	}

	@Override
	public List<Directory> findAllDirectories() {
		return List.of(INTERNAL);
	}

	@Override
	public RemoteDirectory getDirectory(Directory directory) {
		return query -> {
			List<User> users = new ArrayList<>();
			search(query).forEach(users::add);
			return users;
		};
	}

	@Override
	public Group findGroupByName(long directoryId, String groupName) throws DirectoryNotFoundException, GroupNotFoundException {
		if (directoryId != DIRECTORY_ID) {
			throw new DirectoryNotFoundException("No directory " + directoryId);
		}
		com.atlassian.user.Group group = fStore.getGroup(groupName);
		if (group == null) {
			throw new GroupNotFoundException(groupName);
		}
		return new Group() {
			@Override
			public String getName() {
				return group.getName();
			}

			@Override
			public String getDescription() {
				return "";
			}
		};
	}
}
