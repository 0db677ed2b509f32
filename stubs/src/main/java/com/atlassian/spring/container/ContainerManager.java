/* Stand-in for Confluence's ContainerManager (the host; not rebuilt): looks components up by bean name. */
package com.atlassian.spring.container;

import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.confluence.setup.BootstrapManager;

public final class ContainerManager {
	private ContainerManager() {
	}

	public static Object getComponent(String name) {
		return "bootstrapManager".equals(name) ? ComponentLocator.getComponent(BootstrapManager.class) : null;
	}
}
