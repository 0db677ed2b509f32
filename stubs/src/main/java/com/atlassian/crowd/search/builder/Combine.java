/* Stand-in for Crowd's Combine (the host; not rebuilt). */
package com.atlassian.crowd.search.builder;

import java.util.Arrays;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public final class Combine {
	private Combine() {
	}

	public static SearchRestriction anyOf(SearchRestriction... restrictions) {
		return values -> Arrays.stream(restrictions).anyMatch(r -> r.test(values));
	}
}
