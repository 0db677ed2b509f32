/* Stand-in for Crowd's DirectoryInstantiationException (the host; not rebuilt). */
package com.atlassian.crowd.exception;

public class DirectoryInstantiationException extends Exception {
	private static final long serialVersionUID = 1L;
}
