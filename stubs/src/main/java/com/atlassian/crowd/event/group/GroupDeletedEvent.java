/* Stand-in for Crowd's GroupDeletedEvent (the host; not rebuilt). */
package com.atlassian.crowd.event.group;

public class GroupDeletedEvent {
	private final String fGroupName;
	private final long fTimestamp = System.currentTimeMillis();

	public GroupDeletedEvent(String groupName) {
		fGroupName = groupName;
	}

	public String getGroupName() {
		return fGroupName;
	}

	public long getTimestamp() {
		return fTimestamp;
	}
}
