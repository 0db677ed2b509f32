/* Stand-in for SAL's I18nResolver service (the host; not rebuilt): reads properties from the classpath. */
package com.atlassian.sal.api.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/** Texts from the properties resource named (e.g. "i18n.csum" reads i18n/csum.properties); a missing key gives the key. */
public class StandInI18nResolver implements I18nResolver {
	private final Properties fTexts = new Properties();

	public StandInI18nResolver(String resourceBaseName) {
		try (InputStream in = StandInI18nResolver.class.getClassLoader().getResourceAsStream(resourceBaseName.replace('.', '/') + ".properties")) {
			fTexts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String getText(String key) {
		return fTexts.getProperty(key, key);
	}

	@Override
	public String getText(String key, Serializable... arguments) {
		String pattern = fTexts.getProperty(key);
		if (pattern == null) {
			return key;
		}
		return arguments == null || arguments.length == 0 ? pattern : MessageFormat.format(pattern, (Object[]) arguments);
	}
}
