/* Stand-in for SAL's ApplicationProperties (the host; not rebuilt). */
package com.atlassian.sal.api;

public interface ApplicationProperties {
	String getBaseUrl(UrlMode urlMode);
}
