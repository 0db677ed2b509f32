/*
 * Checked exception carrying only an optional message and cause, each constructor passing them
 * unchanged to the matching Exception constructor.
 */
package com.jalvevik.confluence.csum.api;

public class RemoveAllUsersException extends Exception {

	public RemoveAllUsersException() {
		super();
	}

	public RemoveAllUsersException(String message) {
		super(message);
	}

	public RemoveAllUsersException(Throwable cause) {
		super(cause);
	}

	public RemoveAllUsersException(String message, Throwable cause) {
		super(message, cause);
	}

	
	
	
}
