/* Stand-in for Confluence's system information about the server (the host; not rebuilt). */
package com.atlassian.confluence.status.service;

public class ConfluenceInfo {
	private final String fServerId;

	public ConfluenceInfo(String serverId) {
		fServerId = serverId;
	}

	public String getServerId() {
		return fServerId;
	}
}
