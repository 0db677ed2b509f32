/* Stand-in for Confluence's SimplePageRequest (the host; not rebuilt). */
package com.atlassian.confluence.api.model.pagination;

public class SimplePageRequest {
	private final int fStart;
	private final int fLimit;

	public SimplePageRequest(int start, int limit) {
		fStart = start;
		fLimit = limit;
	}

	public int getStart() {
		return fStart;
	}

	public int getLimit() {
		return fLimit;
	}
}
