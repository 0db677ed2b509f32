/*
 * Serves translations as flat key-to-text maps per locale, built from property files listed by
 * Settings. A Guava loading cache holds one map per locale. The first miss loads every configured
 * locale, stores them all, and returns the one requested. Keys lose their plugin key prefix and
 * texts have positional placeholders rewritten. Locales that are not configured fall back to
 * en_GB.
 */
package com.jalvevik.confluence.csum.service;

import com.atlassian.core.util.ClassLoaderUtils;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Component;

@Component
public class ResourceBundleMessageSourceExtension extends ResourceBundleMessageSource
{


	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceBundleMessageSourceExtension.class);

	private static final Pattern NUMBER_PARAMETER_PATTERN = Pattern.compile("\\{(\\d+)\\}");

	/**
	 * Maps a locale string such as "en_GB" to the base name of its property file.
	 */
	private Map<String, String> localesAndBaseNames;

	private String RESOURCES_PATH;

	private String pluginKey;

	private LoadingCache<Locale, Map<String, String>> cache = CacheBuilder.newBuilder()
			.build(new CacheLoader<Locale, Map<String, String>>()
			{
				@Override
				public Map<String, String> load(Locale locale)
				{
					// Stays empty if no configured key equals the requested locale's string form.
					Map<String, String> messagesForCurrentLocale = new HashMap<>();
					for (String key : localesAndBaseNames.keySet())
					{
						Map<String, String> treeMap = new TreeMap<String, String>();
						ResourceBundle doGetBundle = doGetBundle(localesAndBaseNames.get(key), new Locale(key));
						if (doGetBundle != null)
						{
							for (String messageKey : doGetBundle.keySet())
							{
								// Example: with plugin key "p", the key "p.title" is stored as
								// "title". Keys without the prefix are kept unchanged.
								treeMap.put(StringUtils.removeStart(messageKey, pluginKey + "."), processMessage(getStringOrNull(doGetBundle, messageKey)));
							}
							// Caches every configured locale during a single load, so later
							// lookups for other locales skip file loading.
							cache.put(new Locale(key), treeMap);

							if (locale.toString().equalsIgnoreCase(key))
							{
								messagesForCurrentLocale = treeMap;
							}
						}
					}

					return messagesForCurrentLocale;
				}
			});


	@Autowired
	public ResourceBundleMessageSourceExtension(Settings settings)
	{
		RESOURCES_PATH = settings.getResourcesPath();
		setLocalesAndBaseNames(settings.getResourcesBasenames());
		pluginKey = settings.getPluginKey();
	}

	public Map<String, String> getKeyValues(Locale locale)
	{
		// The lookup uses Locale.toString(), so a configured key must match that form exactly.
		if (!localesAndBaseNames.containsKey(locale.toString()))
		{
			locale = new Locale("en_GB");
		}
		try
		{
			return cache.get(locale);
		} catch (ExecutionException e)
		{
			throw new IllegalStateException("Messages for locale " + locale + " could not be loaded: " + e.getMessage(), e);
		}
	}


	private String processMessage(String message)
	{
		try
		{
			// substitute positional {0} patterns with {{_0}} substitution patterns and unescape doubled single quotes
			String processed = NUMBER_PARAMETER_PATTERN.matcher(message)
					.replaceAll("{{_$1}}");
			return processed.replaceAll("''", "'");
		} catch (Exception e)
		{
			LOGGER.error("Message " + message + " could not be processed. " + e.getClass().getName() + " " + StringUtils.defaultIfEmpty(e.getMessage(), ""), e);
			// On failure the raw text is kept, so a single bad message does not stop the bundle
			// from loading.
			return message;
		}
	}

    /*
	 *   Version for loading resource bundles from the plugin
     */
	protected ResourceBundle doGetBundle(String basename, Locale locale) throws MissingResourceException
	{
		// Example: base name "msgs" resolves to the resources path followed by "msgs.properties".
		// The locale argument only appears in the log line.
		String propertyFile = RESOURCES_PATH + basename + ".properties";
		Class<?> thisClass = this.getClass();
		try (InputStream resource = ClassLoaderUtils.getResourceAsStream(propertyFile, thisClass))
		{
			LOGGER.info("Loading resource bundle {} locale {}", basename, locale);
			if (resource == null)
			{
				// This exception is caught by the RuntimeException clause below, logged and
				// rethrown. An IOException is wrapped instead and skips that logging.
				throw new IllegalStateException("Resource  " + propertyFile + " not found!!");
			}
			PropertyResourceBundle bundle = new PropertyResourceBundle(resource);
			return bundle;
		} catch (IOException e)
		{
			throw new RuntimeException("Resource  " + propertyFile + " not found!!", e);
		} catch (RuntimeException e)
		{
			String msg = StringUtils.defaultIfEmpty(e.getMessage(), "");
			LOGGER.error("Resource Bundle " + basename + " could not be loaded. " + e.getClass().getName() + " " + msg, e);
			throw e;
		}
	}

	public void setLocalesAndBaseNames(Map<String, String> localesAndBaseNames)
	{
		this.localesAndBaseNames = localesAndBaseNames;
	}
}
