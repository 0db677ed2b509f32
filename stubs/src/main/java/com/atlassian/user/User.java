/* Stand-in for atlassian-user's User (the host's user store; not rebuilt). */
package com.atlassian.user;

public interface User extends Entity, com.atlassian.crowd.embedded.api.User {
	String getFullName();
	String getEmail();
}
