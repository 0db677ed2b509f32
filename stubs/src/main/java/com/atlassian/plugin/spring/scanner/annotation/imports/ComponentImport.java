/* Stand-in for atlassian-spring-scanner's ComponentImport (the host; not rebuilt). */
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a constructor argument or field that the host's service supplies. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentImport {
}
