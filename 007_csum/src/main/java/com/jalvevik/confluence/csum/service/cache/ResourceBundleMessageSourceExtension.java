package com.jalvevik.confluence.csum.service.cache;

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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Component;

@Component
public class ResourceBundleMessageSourceExtension extends ResourceBundleMessageSource {
	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceBundleMessageSourceExtension.class);
	private static final Pattern NUMBER_PARAMETER_PATTERN = Pattern.compile("\\{(\\d+)\\}");
	private Map<String, String> localesAndBaseNames;

	private String RESOURCES_PATH;

	private String pluginKey;
	private LoadingCache<Locale, Map<String, String>> cache = CacheBuilder.newBuilder()
			.build(new CacheLoader<Locale, Map<String, String>>()
			{
		@Override
		public Map<String, String> load(Locale locale)
		{
			// One load reads every configured locale and caches each under new Locale(key). The
			// requested locale gets an empty map when no configured key matches it.
			Map<String, String> messagesForCurrentLocale = new HashMap<>();
			for (String key : localesAndBaseNames.keySet())
			{
				Map<String, String> treeMap = new TreeMap<>();
				ResourceBundle resourceBundle = doGetBundle(localesAndBaseNames.get(key), new Locale(key));
				if (resourceBundle != null)
				{
					for (String messageKey : resourceBundle.keySet())
					{
						// A leading "<pluginKey>." prefix is dropped, so "<pluginKey>.title" is
						// stored as "title"; other keys stay unchanged.
						treeMap.put(StringUtils.removeStart(messageKey, pluginKey + "."), processMessage(getStringOrNull(resourceBundle, messageKey)));
					}
					cache.put(new Locale(key), treeMap);

					// The single-argument Locale constructor lowercases "en_GB" to "en_gb", so
					// matching the configured key must ignore case.
					if (locale.toString().equalsIgnoreCase(key))
					{
						messagesForCurrentLocale = treeMap;
					}
				}
			}

			return messagesForCurrentLocale;
		}
	}
			);

	@Autowired
	public ResourceBundleMessageSourceExtension (Settings settings){
	this.RESOURCES_PATH = settings.getResourcesPath();
	this.setLocalesAndBaseNames(settings.getResourcesBasenames());
	this.pluginKey = settings.getPluginKey();
}
	
	public Map<String, String> getKeyValues(Locale locale)
	{
		// The map key must equal Locale.toString() exactly, e.g. "en_GB". Anything else falls back
		// to en_GB.
		if (!localesAndBaseNames.containsKey(locale.toString()))
		{
			locale = new Locale("en_GB");
		}
		try
		{
			// Runtime failures from the loader arrive as Guava's UncheckedExecutionException and
			// are not caught here.
			return cache.get(locale);
		}
		catch (ExecutionException e)
	{
		throw new IllegalStateException("Messages for locale " + locale + " could not be loaded: " + e.getMessage(), e);
	}
}

	/**
	 * A null message fails inside matcher, is logged, and null is returned.
	 */
	private String processMessage(String message)
{
	try
	{
		// "{0}" becomes "{{_0}}" and doubled quotes collapse, so "Don''t drop {1}" yields "Don't
		// drop {{_1}}". Named placeholders such as "{name}" are left alone.
		String processed = NUMBER_PARAMETER_PATTERN.matcher(message).replaceAll("{{_$1}}");
		return processed.replaceAll("''", "'");
	}
	catch (Exception e)
{
	// catches IllegalArgumentException, IllegalStateException,
	// IndexOutOfBoundsException
	LOGGER.error("Message " + message + " could not be processed. " + e.getClass().getName() + " " + StringUtils.defaultIfEmpty(e.getMessage(), ""), e);
	//return with unprocessed message
	return message;
}
}

/**
 *
 * doGetBundle.
 * This method is responsible for fetching translation resources from properties files.
 * Multiple translation resource files can be supplied, one per language; the basename selects
 * the properties file to open under the resources path.
 *
 * @param basename String resource properties name
 * @param locale Locale the bundle is loaded for, e.g. en_US
 * @return A {@link ResourceBundle}
 * @throws MissingResourceException declared by the overridden method
 */
@Override
protected ResourceBundle doGetBundle (String basename, Locale locale) throws MissingResourceException {

	// Errors when reading the file are wrapped in a RuntimeException,
	// a missing file raises an IllegalStateException

	final String propertyFile = RESOURCES_PATH + basename + ".properties";
	Class<?> thisClass = getClass();

	// Only basename picks the file; locale appears only in the log line.
	try (final InputStream resource = ClassLoaderUtils.getResourceAsStream(propertyFile, thisClass)) {
		LOGGER.info("Loading resource bundle {} locale {}", basename, locale);
		if (resource == null) {
			throw new IllegalStateException("Resource  " + propertyFile + " not found!!");
		}
		return new PropertyResourceBundle(resource);
	} catch (IOException e) {
		// Thrown from a sibling catch, this wrapper is not logged by the catch below.
		throw new RuntimeException("Resource  " + propertyFile + " not found!!", e);
	}
	catch (RuntimeException e)
{
	// log any runtime failure and rethrow it
	final String msg = StringUtils.defaultIfEmpty(e.getMessage(), "");
	LOGGER.error("Resource Bundle " + basename + " could not be loaded. " + e.getClass().getName() + " " + msg, e);
	throw e;
}
}

public void setLocalesAndBaseNames (Map<String, String> localesAndBaseNames){
	this.localesAndBaseNames = localesAndBaseNames;
}

}
