/* Stand-in for Confluence's XsrfProtectionExcluded (the host; not rebuilt). */
package com.atlassian.annotations.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XsrfProtectionExcluded {
}
