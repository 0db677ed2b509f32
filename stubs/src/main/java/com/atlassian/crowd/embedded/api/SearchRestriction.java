/* Stand-in for Crowd's SearchRestriction (the host; not rebuilt). */
package com.atlassian.crowd.embedded.api;

import java.util.function.Function;

public interface SearchRestriction {
	/** Whether an entity whose properties the function gives (by property name) matches. */
	boolean test(Function<String, String> propertyValues);
}
