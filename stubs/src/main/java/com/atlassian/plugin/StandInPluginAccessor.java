/* Stand-in for atlassian-plugins' PluginAccessor service (the host; not rebuilt): the one plug-in. */
package com.atlassian.plugin;

public class StandInPluginAccessor implements PluginAccessor {
	private final String fKey;
	private final Plugin fPlugin;

	public StandInPluginAccessor(String key, String version) {
		fKey = key;
		PluginInformation info = new PluginInformation(version);
		fPlugin = () -> info;
	}

	@Override
	public Plugin getPlugin(String key) {
		return fKey.equals(key) ? fPlugin : null;
	}
}
