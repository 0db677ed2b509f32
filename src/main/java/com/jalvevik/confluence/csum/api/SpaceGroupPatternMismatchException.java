/*
 * Checked exception with no state of its own, so callers must catch or declare it; its four
 * constructors forward message and cause to Exception.
 */
package com.jalvevik.confluence.csum.api;

public class SpaceGroupPatternMismatchException extends Exception {

	private static final long serialVersionUID = 3550550376284191942L;

	public SpaceGroupPatternMismatchException() {
		super();
	}

	public SpaceGroupPatternMismatchException(String message) {
		super(message);
	}
	
	public SpaceGroupPatternMismatchException(Throwable cause) {
		super(cause);
	}
	
	public SpaceGroupPatternMismatchException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
