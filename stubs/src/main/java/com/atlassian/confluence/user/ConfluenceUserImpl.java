/* Stand-in for Confluence's ConfluenceUserImpl (the host; not rebuilt). The key is derived from the name. */
package com.atlassian.confluence.user;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.impl.DefaultUser;

public class ConfluenceUserImpl extends DefaultUser implements ConfluenceUser {
	private final UserKey fKey;

	public ConfluenceUserImpl(String name, String fullName, String email) {
		super(name, fullName, email);
		fKey = new UserKey(UUID.nameUUIDFromBytes(name.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
	}

	@Override
	public UserKey getKey() {
		return fKey;
	}
}
