/* Stand-in for Confluence's SystemInformationService (the host; not rebuilt). */
package com.atlassian.confluence.status.service;

/**
 * A fixed server id: the setting csum.standin.serverId, else a constant. The plug-in seeds its
 * encryption with it, so it must stay the same between starts on one home.
 */
public class StandInSystemInformationService implements SystemInformationService {
	public static final String SETTING = "csum.standin.serverId";
	public static final String DEFAULT_SERVER_ID = "B7C3-STND-1N00-CSUM";

	private final ConfluenceInfo fInfo;

	public StandInSystemInformationService() {
		this(System.getProperty(SETTING, DEFAULT_SERVER_ID));
	}

	public StandInSystemInformationService(String serverId) {
		fInfo = new ConfluenceInfo(serverId);
	}

	@Override
	public ConfluenceInfo getConfluenceInfo() {
		return fInfo;
	}
}
