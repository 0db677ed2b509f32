/* Stand-in for Confluence's global Settings (the host; not rebuilt). */
package com.atlassian.confluence.setup.settings;

public class Settings {
	private final String fBaseUrl;

	public Settings(String baseUrl) {
		fBaseUrl = baseUrl;
	}

	public String getBaseUrl() {
		return fBaseUrl;
	}
}
