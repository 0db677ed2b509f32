/* Stand-in for Crowd's model Group (the host; not rebuilt). */
package com.atlassian.crowd.model.group;

public interface Group extends com.atlassian.crowd.embedded.api.Group {
	String getDescription();
}
