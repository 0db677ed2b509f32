/* Stand-in for Crowd's Restriction builder (the host; not rebuilt). */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

public final class Restriction {
	private Restriction() {
	}

	public static PropertyRestriction on(Property<String> property) {
		return new PropertyRestriction(property);
	}

	/** The restriction on one property. */
	public static final class PropertyRestriction {
		private final Property<String> fProperty;

		PropertyRestriction(Property<String> property) {
			fProperty = property;
		}

		/**
		 * Only contains-matching is offered; Crowd's builder also has exact and starts-with
		 * matching.
		 */
		public TermRestriction<String> containing(String value) {
			return new TermRestriction<>(fProperty, MatchMode.CONTAINS, value);
		}
	}
}
