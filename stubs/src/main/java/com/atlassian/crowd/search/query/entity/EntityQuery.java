/* Stand-in for Crowd's EntityQuery (the host; not rebuilt). */
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.embedded.api.SearchRestriction;

public class EntityQuery<T> {
	private final EntityDescriptor fDescriptor;
	private final SearchRestriction fRestriction;
	private final int fStartIndex;
	private final int fMaxResults;

	/**
	 * Unlike Crowd's EntityQuery, no return type is taken or kept.
	 */
	public EntityQuery(EntityDescriptor descriptor, SearchRestriction restriction, int startIndex, int maxResults) {
		fDescriptor = descriptor;
		fRestriction = restriction;
		fStartIndex = startIndex;
		fMaxResults = maxResults;
	}

	public EntityDescriptor getEntityDescriptor() {
		return fDescriptor;
	}

	public SearchRestriction getSearchRestriction() {
		return fRestriction;
	}

	public int getStartIndex() {
		return fStartIndex;
	}

	public int getMaxResults() {
		return fMaxResults;
	}
}
