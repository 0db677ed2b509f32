/* Stand-in for Confluence's HtmlSafe (the host; not rebuilt). */
package com.atlassian.velocity.htmlsafe;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HtmlSafe {
}
