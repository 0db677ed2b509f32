/* Stand-in for atlassian-plugins' PluginAccessor service (the host; not rebuilt): the one plug-in. */
package com.atlassian.plugin;

public class StandInPluginAccessor implements PluginAccessor {
	public static final String PLUGIN_KEY = "com.example.confluence.permissionmgmt";

	private final String key;
	private final Plugin plugin;

	public StandInPluginAccessor(String version) {
		this(PLUGIN_KEY, version);
	}

	public StandInPluginAccessor(String key, String version) {
		this.key = key;
		PluginInformation info = new PluginInformation(version);
		plugin = () -> info;
	}

	@Override
	public Plugin getPlugin(String key) {
		return this.key.equals(key) ? plugin : null;
	}
}
