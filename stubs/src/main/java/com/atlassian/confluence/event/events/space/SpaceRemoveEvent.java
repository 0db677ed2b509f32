/* Stand-in for Confluence's SpaceRemoveEvent (the host; not rebuilt). */
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;

public class SpaceRemoveEvent {
	private final Space fSpace;

	public SpaceRemoveEvent(Space space) {
		fSpace = space;
	}

	public Space getSpace() {
		return fSpace;
	}
}
