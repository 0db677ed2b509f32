/* Stand-in for Confluence's space and global permission managers (the host; not rebuilt), over the stand-in's store. */
package com.atlassian.confluence.security;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import standin.Store;

public class StandInPermissionManager implements PermissionManager, SpacePermissionManager {
	public static final String ADMINISTER_SPACE = "SETSPACEPERMISSIONS";
	public static final String CONFLUENCE_ADMIN = "ADMINISTRATECONFLUENCE";
	public static final String SYSTEM_ADMIN = "SYSTEMADMINISTRATOR";
	private final Store fStore;

	public StandInPermissionManager(Store store) {
		fStore = store;
	}

	/**
	 * The Permission argument is ignored: a Space target checks SETSPACEPERMISSIONS and any other
	 * target the Confluence-admin check, whereas the host checks the permission passed.
	 */
	@Override
	public boolean hasPermission(User user, Permission permission, Object target) {
		if (user == null) {
			return false;
		}
		// the plug-in asks for Permission.ADMINISTER, the only permission it uses
		if (target instanceof Space) {
			return fStore.hasPermission(user.getName(), ADMINISTER_SPACE, (Space) target);
		}
		return isConfluenceAdministrator(user);
	}

	@Override
	public boolean isConfluenceAdministrator(User user) {
		return user != null && (fStore.hasPermission(user.getName(), CONFLUENCE_ADMIN, null) || isSystemAdministrator(user));
	}

	@Override
	public boolean isSystemAdministrator(User user) {
		return user != null && fStore.hasPermission(user.getName(), SYSTEM_ADMIN, null);
	}

	@Override
	public List<SpacePermission> getAllPermissionsForGroup(String group) {
		return fStore.getPermissions().stream().filter(p -> group.equalsIgnoreCase(p.getGroup())).collect(Collectors.toList());
	}

	@Override
	public List<SpacePermission> getGlobalPermissions() {
		return fStore.getPermissions().stream().filter(p -> p.getSpace() == null).collect(Collectors.toList());
	}

	@Override
	public Collection<Group> getGroupsWithPermissions(Space space) {
		Set<Group> groups = new LinkedHashSet<>();
		for (SpacePermission p : fStore.getPermissions()) {
			if (p.isGroupPermission() && p.getSpace() == space && fStore.getGroup(p.getGroup()) != null) {
				groups.add(fStore.getGroup(p.getGroup()));
			}
		}
		return groups;
	}

	@Override
	public boolean groupHasPermission(String type, Space space, String group) {
		return fStore.getPermissions().stream().anyMatch(p -> p.getType().equals(type) && p.getSpace() == space && group.equalsIgnoreCase(p.getGroup()));
	}

	@Override
	public void savePermission(SpacePermission permission) {
		fStore.savePermission(permission);
	}

	@Override
	public void removePermission(SpacePermission permission) {
		fStore.removePermission(permission);
	}
}
