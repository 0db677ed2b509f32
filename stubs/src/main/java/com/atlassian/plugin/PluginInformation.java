/* Stand-in for atlassian-plugins' PluginInformation (the host; not rebuilt). */
package com.atlassian.plugin;

public class PluginInformation {
	private final String version;

	public PluginInformation(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
}
