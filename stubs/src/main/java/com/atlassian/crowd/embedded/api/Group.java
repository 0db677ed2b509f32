/* Stand-in for Crowd's embedded Group (the host's user store; not rebuilt). */
package com.atlassian.crowd.embedded.api;

public interface Group {
	String getName();
}
