/* Stand-in for SAL's UrlMode (the host; not rebuilt). */
package com.atlassian.sal.api;

public enum UrlMode {
	ABSOLUTE
}
