/* Stand-in for atlassian-plugins' Plugin (the host; not rebuilt). */
package com.atlassian.plugin;

public interface Plugin {
	PluginInformation getPluginInformation();
}
