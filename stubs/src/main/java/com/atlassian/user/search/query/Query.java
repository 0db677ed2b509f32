/* Stand-in for atlassian-user's Query (the host's user store; not rebuilt). */
package com.atlassian.user.search.query;

public interface Query<T> {
	/** Whether the entity name matches this query. */
	boolean matches(String name);
}
