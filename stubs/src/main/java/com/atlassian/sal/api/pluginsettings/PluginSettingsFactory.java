/* Stand-in for SAL's PluginSettingsFactory (the host; not rebuilt). */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
	PluginSettings createGlobalSettings();
}
