/* Stand-in for atlassian-user's EntityException (the host's user store; not rebuilt). */
package com.atlassian.user;

public class EntityException extends Exception {
	private static final long serialVersionUID = 1L;

	public EntityException(String message) {
		super(message);
	}
}
