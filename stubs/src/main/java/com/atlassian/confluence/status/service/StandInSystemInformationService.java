/* Stand-in for Confluence's SystemInformationService (the host; not rebuilt). */
package com.atlassian.confluence.status.service;

/** A fixed server id; the plug-in seeds its encryption with it. */
public class StandInSystemInformationService implements SystemInformationService {
	private final ConfluenceInfo fInfo = new ConfluenceInfo("B7C3-STND-1N00-CSUM");

	@Override
	public ConfluenceInfo getConfluenceInfo() {
		return fInfo;
	}
}
