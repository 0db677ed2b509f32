/* Stand-in for atlassian-core's ClassLoaderUtils (the host; not rebuilt). */
package com.atlassian.core.util;

import java.io.InputStream;

public final class ClassLoaderUtils {
	private ClassLoaderUtils() {
	}

	/** The resource from the calling class's class loader; null when absent. */
	public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
		// Only the calling class's loader is tried here; atlassian-core also tries the thread's
		// context class loader.
		return callingClass.getClassLoader().getResourceAsStream(resourceName);
	}
}
