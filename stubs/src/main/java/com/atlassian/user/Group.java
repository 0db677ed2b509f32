/* Stand-in for atlassian-user's Group (the host's user store; not rebuilt). */
package com.atlassian.user;

public interface Group extends Entity, com.atlassian.crowd.embedded.api.Group {
}
