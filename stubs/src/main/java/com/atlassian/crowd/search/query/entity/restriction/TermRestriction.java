/* Stand-in for Crowd's TermRestriction (the host; not rebuilt). */
package com.atlassian.crowd.search.query.entity.restriction;

import java.util.function.Function;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public class TermRestriction<T> implements SearchRestriction {
	private final Property<T> fProperty;
	private final T fValue;

	public TermRestriction(Property<T> property, MatchMode mode, T value) {
		fProperty = property;
		fValue = value;
	}

	@Override
	public boolean test(Function<String, String> propertyValues) {
		String actual = propertyValues.apply(fProperty.getPropertyName());
		if (actual == null || fValue == null) {
			return false;
		}
		// CONTAINS, the only mode the plug-in uses
		return actual.toLowerCase().contains(fValue.toString().toLowerCase());
	}
}
