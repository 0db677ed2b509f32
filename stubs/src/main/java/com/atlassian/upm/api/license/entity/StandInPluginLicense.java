/* Stand-in for a UPM plug-in licence (the host; not rebuilt). Only tests make one. */
package com.atlassian.upm.api.license.entity;

import io.atlassian.fugue.Option;

/** A valid licence (no error). */
public class StandInPluginLicense implements PluginLicense {
	@Override
	public Option<LicenseError> getError() {
		return Option.none();
	}
}
