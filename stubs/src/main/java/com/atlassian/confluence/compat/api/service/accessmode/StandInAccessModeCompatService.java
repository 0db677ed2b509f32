/* Stand-in for Confluence's AccessModeCompatService (the host; not rebuilt): read-write unless a test says otherwise. */
package com.atlassian.confluence.compat.api.service.accessmode;

public class StandInAccessModeCompatService implements AccessModeCompatService {
	private volatile boolean fReadOnly;

	@Override
	public boolean isReadOnlyAccessModeEnabled() {
		return fReadOnly;
	}

	public void setReadOnlyAccessModeEnabled(boolean readOnly) {
		fReadOnly = readOnly;
	}
}
