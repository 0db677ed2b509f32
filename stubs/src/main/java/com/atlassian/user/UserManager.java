/* Stand-in for atlassian-user's UserManager (the host's user store; not rebuilt). */
package com.atlassian.user;

public interface UserManager {
	User getUser(String name) throws EntityException;

	boolean isCreative();
}
