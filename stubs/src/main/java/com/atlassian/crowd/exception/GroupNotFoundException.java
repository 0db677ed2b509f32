/* Stand-in for Crowd's GroupNotFoundException (the host; not rebuilt). */
package com.atlassian.crowd.exception;

public class GroupNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public GroupNotFoundException(String message) {
		super(message);
	}
}
