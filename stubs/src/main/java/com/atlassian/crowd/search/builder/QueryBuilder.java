/* Stand-in for Crowd's QueryBuilder (the host; not rebuilt). */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;

public final class QueryBuilder {
	private QueryBuilder() {
	}

	public static <T> PartialEntityQuery<T> queryFor(Class<T> type, EntityDescriptor descriptor) {
		// The type argument is ignored here; Crowd's builder keeps it as the query's return type.
		return new PartialEntityQuery<>(descriptor);
	}

	/** A query waiting for its restriction. */
	public static class PartialEntityQuery<T> {
		private final EntityDescriptor fDescriptor;

		PartialEntityQuery(EntityDescriptor descriptor) {
			fDescriptor = descriptor;
		}

		public PartialEntityQueryWithRestriction<T> with(SearchRestriction restriction) {
			return new PartialEntityQueryWithRestriction<>(fDescriptor, restriction);
		}
	}

	/** A restricted query waiting for its paging. */
	public static class PartialEntityQueryWithRestriction<T> {
		private final EntityDescriptor fDescriptor;
		private final SearchRestriction fRestriction;
		private int fStart;

		PartialEntityQueryWithRestriction(EntityDescriptor descriptor, SearchRestriction restriction) {
			fDescriptor = descriptor;
			fRestriction = restriction;
		}

		public PartialEntityQueryWithRestriction<T> startingAt(int start) {
			fStart = start;
			return this;
		}

		public EntityQuery<T> returningAtMost(int max) {
			return new EntityQuery<>(fDescriptor, fRestriction, fStart, max);
		}
	}
}
