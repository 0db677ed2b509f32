/* Stand-in for Confluence's AvatarProviderAccessor (the host; not rebuilt). */
package com.atlassian.confluence.user.avatar;

public interface AvatarProviderAccessor {
}
