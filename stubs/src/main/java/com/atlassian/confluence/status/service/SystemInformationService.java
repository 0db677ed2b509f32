/* Stand-in for Confluence's SystemInformationService (the host; not rebuilt). */
package com.atlassian.confluence.status.service;

public interface SystemInformationService {
	ConfluenceInfo getConfluenceInfo();
}
