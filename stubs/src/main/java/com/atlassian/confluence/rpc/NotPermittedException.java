/* Stand-in for Confluence's RPC NotPermittedException (the host; not rebuilt). */
package com.atlassian.confluence.rpc;

public class NotPermittedException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotPermittedException(String message) {
		super(message);
	}
}
