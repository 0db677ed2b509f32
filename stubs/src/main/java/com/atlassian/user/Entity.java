/* Stand-in for atlassian-user's Entity (the host's user store; not rebuilt). */
package com.atlassian.user;

public interface Entity {
	String getName();
}
