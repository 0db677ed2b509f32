/* Stand-in for Confluence's AccessModeService (the host; not rebuilt). */
package com.atlassian.confluence.api.service.accessmode;

public interface AccessModeService {
	boolean isReadOnlyAccessModeEnabled();
}
