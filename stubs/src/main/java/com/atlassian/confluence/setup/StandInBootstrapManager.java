/* Stand-in for Confluence's BootstrapManager service (the host; not rebuilt). */
package com.atlassian.confluence.setup;

import java.io.File;

/** The shared home is the folder "shared-home" under the stand-in's home (created when missing). */
public class StandInBootstrapManager implements BootstrapManager {
	private final File fSharedHome;

	public StandInBootstrapManager(File home) {
		fSharedHome = new File(home, "shared-home").getAbsoluteFile();
		fSharedHome.mkdirs();
	}

	@Override
	public File getSharedHome() {
		return fSharedHome;
	}
}
