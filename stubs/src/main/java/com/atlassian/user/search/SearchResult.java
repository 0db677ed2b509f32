/* Stand-in for atlassian-user's SearchResult (the host's user store; not rebuilt). */
package com.atlassian.user.search;

import com.atlassian.user.search.page.Pager;

public interface SearchResult<T> {
	Pager<T> pager();
}
