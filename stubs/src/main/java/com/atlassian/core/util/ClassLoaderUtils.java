/* Stand-in for atlassian-core's ClassLoaderUtils (the host; not rebuilt). */
package com.atlassian.core.util;

import java.io.InputStream;

public final class ClassLoaderUtils {
	private ClassLoaderUtils() {
	}

	/** The resource from the thread's context class loader, else the calling class's; null when absent. */
	public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
		String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		InputStream in = context == null ? null : context.getResourceAsStream(name);
		if (in == null && callingClass != null && callingClass.getClassLoader() != null) {
			in = callingClass.getClassLoader().getResourceAsStream(name);
		}
		if (in == null) {
			in = ClassLoaderUtils.class.getClassLoader().getResourceAsStream(name);
		}
		return in;
	}
}
