/* Stand-in for SAL's ApplicationProperties service (the host; not rebuilt). */
package com.atlassian.sal.api;

import java.util.function.Supplier;

/** The base URL, asked of the running host. */
public class StandInApplicationProperties implements ApplicationProperties {
	private final Supplier<String> fBaseUrl;

	public StandInApplicationProperties(Supplier<String> baseUrl) {
		fBaseUrl = baseUrl;
	}

	@Override
	public String getBaseUrl(UrlMode urlMode) {
		return fBaseUrl.get();
	}
}
