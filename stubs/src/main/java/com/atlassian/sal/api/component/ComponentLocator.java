/* Stand-in for SAL's ComponentLocator (the host; not rebuilt): looks components up in the host's Spring context. */
package com.atlassian.sal.api.component;

import org.springframework.beans.factory.BeanFactory;

public final class ComponentLocator {
	private static volatile BeanFactory sBeans;

	private ComponentLocator() {
	}

	/** Called by the host when its context starts (null when it stops). */
	public static void setBeanFactory(BeanFactory beans) {
		sBeans = beans;
	}

	public static <T> T getComponent(Class<T> type) {
		return sBeans == null ? null : sBeans.getBeanProvider(type).getIfAvailable();
	}
}
