/* Stand-in for SAL's PluginSettings (the host; not rebuilt). */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
	Object get(String key);

	Object put(String key, Object value);
}
