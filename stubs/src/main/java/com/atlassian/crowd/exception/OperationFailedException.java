/* Stand-in for Crowd's OperationFailedException (the host; not rebuilt). */
package com.atlassian.crowd.exception;

public class OperationFailedException extends Exception {
	private static final long serialVersionUID = 1L;
}
