/* Stand-in for Atlassian's OutboundWhitelist (the host; not rebuilt). */
package com.atlassian.plugins.whitelist;

import java.net.URI;

public interface OutboundWhitelist {
	boolean isAllowed(URI uri);
}
