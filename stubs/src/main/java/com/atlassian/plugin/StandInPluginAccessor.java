/* Stand-in for atlassian-plugins' PluginAccessor service (the host; not rebuilt): the one plug-in. */
package com.atlassian.plugin;

public class StandInPluginAccessor implements PluginAccessor {
	public static final String PLUGIN_KEY = "com.example.confluence.permissionmgmt";

	private final String fKey;
	private final Plugin fPlugin;

	public StandInPluginAccessor(String version) {
		this(PLUGIN_KEY, version);
	}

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
