/* Stand-in for Confluence's AbstractSpaceAction (the host; not rebuilt): an action on the space named by its key parameter. */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

public class AbstractSpaceAction extends ConfluenceActionSupport {
	private static final long serialVersionUID = 1L;
	protected Space space;
	private String fKey;
	private SpaceManager fSpaceManager;

	public void setSpaceManager(SpaceManager spaceManager) {
		fSpaceManager = spaceManager;
	}

	public String getKey() {
		return fKey;
	}

	public void setKey(String key) {
		fKey = key;
		space = null;
	}

	public Space getSpace() {
		if (space == null && fKey != null && fSpaceManager != null) {
			space = fSpaceManager.getSpace(fKey);
		}
		return space;
	}
}
