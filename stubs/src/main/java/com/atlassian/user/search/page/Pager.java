/* Stand-in for atlassian-user's Pager (the host's user store; not rebuilt). */
package com.atlassian.user.search.page;

import java.util.List;

public interface Pager<T> extends Iterable<T> {
	boolean isEmpty();

	List<T> getCurrentPage();

	void nextPage();

	boolean onLastPage();
}
