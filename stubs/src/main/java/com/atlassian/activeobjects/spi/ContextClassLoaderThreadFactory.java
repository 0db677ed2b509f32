/* Stand-in for Confluence's ContextClassLoaderThreadFactory (the host; not rebuilt). */
package com.atlassian.activeobjects.spi;

import java.util.concurrent.ThreadFactory;

/** Makes threads whose context class loader is the one given. */
public class ContextClassLoaderThreadFactory implements ThreadFactory {
	private final ClassLoader classLoader;

	public ContextClassLoaderThreadFactory(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.setContextClassLoader(classLoader);
		t.setDaemon(true);
		return t;
	}
}
