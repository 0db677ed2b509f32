/*
 * Abstract base for plugin settings kept in global SAL plugin settings, with each key prefixed by
 * the plugin key and an underscore. It also finds the plugin through the accessor and reads the
 * i18n index file into a locale-to-base-name map. Subclasses supply the artifact id and plugin
 * name.
 */
package com.jalvevik.confluence.csum.service;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Settings
{
	private static final Logger LOG = LoggerFactory.getLogger(Settings.class);

	private static final String RESOURCES_PATH = "csum/confluence/permissionmgmt/react_i18ns/";

	private final PluginLicenseManager pluginLicenseManager;
	private final PluginSettings           globalSettings;
	private final PluginAccessor pluginAccessor;

	public Settings(PluginLicenseManager pluginLicenseManager, PluginSettingsFactory pluginSettingsFactory,
					PluginAccessor pluginAccessor)
	{
		this.pluginLicenseManager = pluginLicenseManager;
		globalSettings = pluginSettingsFactory.createGlobalSettings();
		this.pluginAccessor = pluginAccessor;
	}

	public String getSetting(String key)
	{
		return getSetting(key, null);
	}

	public String getSetting(String key, String defaultValue)
	{
		// Example: plugin key "p" and key "mode" are stored under "p_mode". Any stored object is
		// returned through toString.
		Object val = globalSettings.get(getPluginKey() + "_" + key);
		if (val == null)
		{
			val = defaultValue;
		}
		return val == null ? null : val.toString();
	}

	public void setSetting(String key, String value)
	{
		globalSettings.put(getPluginKey() + "_" + key, value);
	}

	public Boolean getBooleanSetting(String key, Boolean defaultValue)
	{
		Object val = globalSettings.get(getPluginKey() + "_" + key);
		if (val == null)
		{
			val = defaultValue;
		}
		// parseBoolean yields true only for "true", ignoring case. Any other text gives false.
		return Boolean.parseBoolean(val.toString());
	}

	public void setBooleanSetting(String key, Boolean value)
	{
		// Stored as the text "true" or "false", which getBooleanSetting parses back.
		setSetting(key, value.toString());
	}

	public String getPluginKey()
	{
		return pluginLicenseManager.getPluginKey();
	}

	public abstract String getArtifactId();

	public Plugin getPlugin()
	{
		return pluginAccessor.getPlugin(getPluginKey());
	}


	public abstract String getPluginName();

	public String getResourcesPath()
	{
		return RESOURCES_PATH;
	}


	public Map<String,String> getResourcesBasenames()
	{
		BufferedReader reader;
		ArrayList<String> resources = new ArrayList<String>();
		HashMap<String, String> resourcesMap = new HashMap<>();
		try
		{
			// This is the same file named by RESOURCES_PATH plus "csum_resources.properties", as
			// the error message below shows.
			InputStream is = getClass().getClassLoader().getResourceAsStream("csum/confluence/permissionmgmt/react_i18ns/csum_resources.properties");
			if (is != null)
			{
				reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
				String resource = "";
				// All lines are read before any are parsed.
				while ((resource = reader.readLine()) != null)
				{
					resources.add(resource);
				}
				String[] splitString = null;
				String locale = null;
				String resourceBaseName = null;
				for (String resourceString : resources)
				{
					boolean validResource = false;
					// the string should be in the format Locale=reBundleBaseName.  E.g. en_GB=BundleObjectName
					if (resourceString != null && resourceString.contains("="))
					{
						// Example: "en_GB=Msgs" gives one entry. "a=b=c" splits into 3 parts and
						// "en_GB=" into 1, because Java drops the trailing empty part, so both are
						// logged and skipped. A repeated locale keeps its last value.
						splitString = resourceString.split("=");
						if (splitString.length == 2)
						{
							validResource = true;
							locale = splitString[0];
							resourceBaseName = splitString[1];
							resourcesMap.put(locale, resourceBaseName);
						}
					}
					if (!validResource)
					{
						LOG.error("Resource string is invalid and should be a Locale followed by an '=' then the name of the properties file containing the translations. Resource String: " + resourceString);
					}
				}
			} else
			{
				LOG.error("Missing resource containing names of i18n resources: " + RESOURCES_PATH + "csum_resources.properties");
			}
		} catch (IOException ioException)
		{
			LOG.error("caught IOException: " + ioException);
		}
		// Returns an empty map when the file is missing or reading fails.
		return resourcesMap;
	}



}
