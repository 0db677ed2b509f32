/* Stand-in for Confluence's REST-model Person (the host; not rebuilt). */
package com.atlassian.confluence.api.model.people;

import java.util.Optional;

import com.atlassian.sal.api.user.UserKey;

public class Person {
	private final UserKey fKey;

	public Person(UserKey key) {
		fKey = key;
	}

	public Optional<UserKey> optionalUserKey() {
		return Optional.ofNullable(fKey);
	}
}
