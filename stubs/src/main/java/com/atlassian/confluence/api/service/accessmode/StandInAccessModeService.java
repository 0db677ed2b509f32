/* Stand-in for Confluence's AccessModeService (the host; not rebuilt): read-write unless a test says otherwise. */
package com.atlassian.confluence.api.service.accessmode;

public class StandInAccessModeService implements AccessModeService {
	private volatile boolean readOnly;

	@Override
	public boolean isReadOnlyAccessModeEnabled() {
		return readOnly;
	}

	public void setReadOnlyAccessModeEnabled(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
