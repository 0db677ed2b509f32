/* Stand-in for UPM's PluginLicenseManager (the host; not rebuilt). */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

public interface PluginLicenseManager {
	/** The plug-in's licence, none when the plug-in has no licence. */
	Option<PluginLicense> getLicense();

	String getPluginKey();
}
