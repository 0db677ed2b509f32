/* Stand-in for Crowd's embedded User (the host's user store; not rebuilt). */
package com.atlassian.crowd.embedded.api;

public interface User {
	String getName();
	String getDisplayName();
	String getEmailAddress();
	boolean isActive();
}
