/*
 * Checked exception that carries only the message passed to it.
 */
package com.jalvevik.confluence.csum.api;

public class DuplicateException extends Exception {

	private static final long serialVersionUID = 1L;

	public DuplicateException(String message) {
		super(message);
	}
	
}
