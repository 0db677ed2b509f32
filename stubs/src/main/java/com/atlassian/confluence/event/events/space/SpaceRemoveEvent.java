/* Stand-in for Confluence's SpaceRemoveEvent (the host; not rebuilt). */
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;

public class SpaceRemoveEvent {
	private final Object fSource;
	private final Space fSpace;

	public SpaceRemoveEvent(Object source, Space space) {
		fSource = source;
		fSpace = space;
	}

	public Object getSource() {
		return fSource;
	}

	public Space getSpace() {
		return fSpace;
	}
}
