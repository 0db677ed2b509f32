/* Stand-in for Confluence's AccessModeCompatService (the host; not rebuilt). */
package com.atlassian.confluence.compat.api.service.accessmode;

public class StandInAccessModeCompatService implements AccessModeCompatService {
	@Override
	public boolean isReadOnlyAccessModeEnabled() {
		return false;
	}
}
