/* Stand-in for atlassian-plugins' PluginInformation (the host; not rebuilt). */
package com.atlassian.plugin;

public class PluginInformation {
	private final String fVersion;

	public PluginInformation(String version) {
		fVersion = version;
	}

	public String getVersion() {
		return fVersion;
	}
}
