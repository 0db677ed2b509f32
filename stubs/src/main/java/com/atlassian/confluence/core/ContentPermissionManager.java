/* Stand-in for Confluence's ContentPermissionManager (the host; not rebuilt). */
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.ContentPermission;

public interface ContentPermissionManager {
	void removeContentPermission(ContentPermission permission);

	void removeAllGroupPermissions(String groupName);
}
