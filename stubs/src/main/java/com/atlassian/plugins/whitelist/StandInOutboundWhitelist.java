/* Stand-in for Atlassian's OutboundWhitelist service (the host; not rebuilt). */
package com.atlassian.plugins.whitelist;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/** Allows the hosts of the setting csum.standin.whitelist (comma-separated; default localhost,127.0.0.1). */
public class StandInOutboundWhitelist implements OutboundWhitelist {
	public static final String SETTING = "csum.standin.whitelist";

	private final Set<String> fHosts;

	public StandInOutboundWhitelist() {
		this(System.getProperty(SETTING, "localhost,127.0.0.1"));
	}

	public StandInOutboundWhitelist(String commaSeparatedHosts) {
		fHosts = Arrays.stream(commaSeparatedHosts.split(","))
				.map(h -> h.trim().toLowerCase(Locale.ROOT))
				.filter(h -> !h.isEmpty())
				.collect(Collectors.toUnmodifiableSet());
	}

	@Override
	public boolean isAllowed(URI uri) {
		return uri != null && uri.getHost() != null && fHosts.contains(uri.getHost().toLowerCase(Locale.ROOT));
	}
}
