/* Stand-in for UPM's PluginLicense (the host; not rebuilt). */
package com.atlassian.upm.api.license.entity;

import io.atlassian.fugue.Option;

public interface PluginLicense {
	/** The licence's error, none when the licence is good. */
	Option<LicenseError> getError();
}
