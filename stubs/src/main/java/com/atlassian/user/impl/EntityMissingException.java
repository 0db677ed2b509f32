/* Stand-in for atlassian-user's EntityMissingException (the host's user store; not rebuilt). */
package com.atlassian.user.impl;

import com.atlassian.user.EntityException;

public class EntityMissingException extends EntityException {
	private static final long serialVersionUID = 1L;

	public EntityMissingException(String message) {
		super(message);
	}
}
