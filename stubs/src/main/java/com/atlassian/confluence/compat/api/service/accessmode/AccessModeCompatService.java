/* Stand-in for Confluence's AccessModeCompatService (the host; not rebuilt). */
package com.atlassian.confluence.compat.api.service.accessmode;

public interface AccessModeCompatService {
	boolean isReadOnlyAccessModeEnabled();
}
