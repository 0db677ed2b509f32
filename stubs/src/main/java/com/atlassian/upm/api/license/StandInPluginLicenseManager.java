/* Stand-in for UPM's PluginLicenseManager service (the host; not rebuilt). */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

/** Answers "no licence" until a test sets one with {@link #setLicense(PluginLicense)}; nothing else sets it. */
public class StandInPluginLicenseManager implements PluginLicenseManager {
	private final String fPluginKey;
	private volatile PluginLicense fLicense;

	public StandInPluginLicenseManager(String pluginKey) {
		fPluginKey = pluginKey;
	}

	@Override
	public Option<PluginLicense> getLicense() {
		return Option.option(fLicense);
	}

	@Override
	public String getPluginKey() {
		return fPluginKey;
	}

	/** For tests: installs a licence (null removes it). */
	public void setLicense(PluginLicense license) {
		fLicense = license;
	}
}
