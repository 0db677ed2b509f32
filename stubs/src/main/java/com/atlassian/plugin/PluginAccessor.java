/* Stand-in for atlassian-plugins' PluginAccessor (the host; not rebuilt). */
package com.atlassian.plugin;

public interface PluginAccessor {
	/** The plug-in of that key, or null. */
	Plugin getPlugin(String key);
}
