/* Stand-in for SAL's ApplicationProperties service (the host; not rebuilt). */
package com.atlassian.sal.api;

import java.net.URI;

/** Base URL given at construction, e.g. "http://localhost:8090". */
public class StandInApplicationProperties implements ApplicationProperties {
	private final String baseUrl;

	public StandInApplicationProperties(String baseUrl) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
	}

	@Override
	public String getBaseUrl(UrlMode urlMode) {
		if (urlMode == UrlMode.RELATIVE) {
			String path = URI.create(baseUrl).getPath();
			return path == null ? "" : path;
		}
		return baseUrl;
	}
}
