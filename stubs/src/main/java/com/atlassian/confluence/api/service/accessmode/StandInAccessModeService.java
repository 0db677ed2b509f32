/* Stand-in for Confluence's AccessModeService (the host; not rebuilt). */
package com.atlassian.confluence.api.service.accessmode;

public class StandInAccessModeService implements AccessModeService {
	@Override
	public boolean isReadOnlyAccessModeEnabled() {
		return false;
	}
}
