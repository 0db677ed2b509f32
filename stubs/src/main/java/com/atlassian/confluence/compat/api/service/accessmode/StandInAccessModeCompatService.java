/* Stand-in for Confluence's AccessModeCompatService (the host; not rebuilt): read-write unless a test says otherwise. */
package com.atlassian.confluence.compat.api.service.accessmode;

public class StandInAccessModeCompatService implements AccessModeCompatService {
	private volatile boolean readOnly;

	@Override
	public boolean isReadOnlyAccessModeEnabled() {
		return readOnly;
	}

	public void setReadOnlyAccessModeEnabled(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
