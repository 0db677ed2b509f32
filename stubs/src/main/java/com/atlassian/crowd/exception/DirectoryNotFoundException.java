/* Stand-in for Crowd's DirectoryNotFoundException (the host; not rebuilt). */
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public DirectoryNotFoundException(String message) {
		super(message);
	}
}
