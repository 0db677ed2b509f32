/*
 * Checked exception with an optional message and no other state.
 */
package com.jalvevik.confluence.csum.api;

public class AuthorizationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthorizationException() {
		super();
	}

	public AuthorizationException(String message) {
		super(message);
	}
	
}
