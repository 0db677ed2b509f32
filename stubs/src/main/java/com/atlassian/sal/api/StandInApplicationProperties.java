/* Stand-in for SAL's ApplicationProperties service (the host; not rebuilt). */
package com.atlassian.sal.api;

import java.net.URI;
import java.util.function.Supplier;

/** Base URL given at construction, e.g. "http://localhost:8090", or asked of the running host. */
public class StandInApplicationProperties implements ApplicationProperties {
	private final Supplier<String> fBaseUrl;

	public StandInApplicationProperties(String baseUrl) {
		this(() -> baseUrl);
	}

	public StandInApplicationProperties(Supplier<String> baseUrl) {
		fBaseUrl = baseUrl;
	}

	@Override
	public String getBaseUrl(UrlMode urlMode) {
		String baseUrl = fBaseUrl.get();
		baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		if (urlMode == UrlMode.RELATIVE) {
			String path = URI.create(baseUrl).getPath();
			return path == null ? "" : path;
		}
		return baseUrl;
	}
}
