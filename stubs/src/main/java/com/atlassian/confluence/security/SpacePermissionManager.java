/* Stand-in for Confluence's SpacePermissionManager (the host; not rebuilt). */
package com.atlassian.confluence.security;

import java.util.Collection;
import java.util.List;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.Group;

public interface SpacePermissionManager {
	List<SpacePermission> getAllPermissionsForGroup(String group);

	List<SpacePermission> getGlobalPermissions();

	Collection<Group> getGroupsWithPermissions(Space space);

	boolean groupHasPermission(String type, Space space, String group);

	void savePermission(SpacePermission permission);

	void removePermission(SpacePermission permission);
}
