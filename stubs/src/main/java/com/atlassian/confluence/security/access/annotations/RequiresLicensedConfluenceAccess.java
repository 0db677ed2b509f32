/* Stand-in for Confluence's RequiresLicensedConfluenceAccess (the host; not rebuilt). */
package com.atlassian.confluence.security.access.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresLicensedConfluenceAccess {
}
