/* Stand-in for SAL's PluginSettingsFactory service (the host; not rebuilt): one map in memory. */
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInPluginSettingsFactory implements PluginSettingsFactory {
	private final Map<String, Object> fGlobal = new ConcurrentHashMap<>();

	private final PluginSettings fGlobalSettings = new PluginSettings() {
		@Override
		public Object get(String key) {
			return fGlobal.get(key);
		}

		@Override
		public Object put(String key, Object value) {
			// Any value goes; SAL rejects all but strings, lists, maps and Properties.
			return value == null ? fGlobal.remove(key) : fGlobal.put(key, value);
		}
	};

	@Override
	public PluginSettings createGlobalSettings() {
		return fGlobalSettings;
	}
}
