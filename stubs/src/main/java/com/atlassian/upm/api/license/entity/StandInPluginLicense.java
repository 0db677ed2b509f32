/* Stand-in for a UPM plug-in licence (the host; not rebuilt). Only tests make one. */
package com.atlassian.upm.api.license.entity;

import io.atlassian.fugue.Option;

/** A licence with the given error, or a valid one (no error). */
public class StandInPluginLicense implements PluginLicense {
	private final LicenseError fError;

	public StandInPluginLicense() {
		this(null);
	}

	public StandInPluginLicense(LicenseError error) {
		fError = error;
	}

	@Override
	public Option<LicenseError> getError() {
		return Option.option(fError);
	}
}
