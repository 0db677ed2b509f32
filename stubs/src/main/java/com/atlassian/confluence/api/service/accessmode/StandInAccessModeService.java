/* Stand-in for Confluence's AccessModeService (the host; not rebuilt): read-write unless a test says otherwise. */
package com.atlassian.confluence.api.service.accessmode;

public class StandInAccessModeService implements AccessModeService {
	private volatile boolean fReadOnly;

	@Override
	public boolean isReadOnlyAccessModeEnabled() {
		return fReadOnly;
	}

	public void setReadOnlyAccessModeEnabled(boolean readOnly) {
		fReadOnly = readOnly;
	}
}
