/* Stand-in for Confluence's ReadOnlyAccessAllowed (the host; not rebuilt). */
package com.atlassian.confluence.api.service.accessmode;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ReadOnlyAccessAllowed {
}
