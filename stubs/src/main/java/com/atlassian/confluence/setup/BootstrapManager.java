/* Stand-in for Confluence's BootstrapManager (the host; not rebuilt). */
package com.atlassian.confluence.setup;

import java.io.File;

public interface BootstrapManager {
	File getSharedHome();
}
