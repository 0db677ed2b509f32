/* Stand-in for Confluence's ContextClassLoaderThreadFactory (the host; not rebuilt). */
package com.atlassian.activeobjects.spi;

import java.util.concurrent.ThreadFactory;

/** Makes threads whose context class loader is the one given. */
public class ContextClassLoaderThreadFactory implements ThreadFactory {
	private final ClassLoader fClassLoader;

	public ContextClassLoaderThreadFactory(ClassLoader classLoader) {
		fClassLoader = classLoader;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.setContextClassLoader(fClassLoader);
		t.setDaemon(true);
		return t;
	}
}
