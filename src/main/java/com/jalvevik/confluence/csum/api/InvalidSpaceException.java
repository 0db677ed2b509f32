/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception; it adds no state beyond its serialization id.
 */
package com.jalvevik.confluence.csum.api;

public class InvalidSpaceException extends Exception {

	private static final long serialVersionUID = -1196054271058846437L;

	public InvalidSpaceException() {
		super();
	}

	public InvalidSpaceException(String message) {
		super(message);
	}
	
	public InvalidSpaceException(Throwable cause) {
		super(cause);
	}
	
	public InvalidSpaceException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
