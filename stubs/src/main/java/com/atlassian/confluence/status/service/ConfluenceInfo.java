/* Stand-in for Confluence's system information about the server (the host; not rebuilt). */
package com.atlassian.confluence.status.service;

public class ConfluenceInfo {
	private final String serverId;

	public ConfluenceInfo(String serverId) {
		this.serverId = serverId;
	}

	public String getServerId() {
		return serverId;
	}
}
