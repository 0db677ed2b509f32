/* Stand-in for atlassian-user's DefaultPager (the host's user store; not rebuilt): pages of 100 over a list. */
package com.atlassian.user.search.page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.atlassian.user.search.SearchResult;

public class DefaultPager<T> implements Pager<T>, SearchResult<T> {
	public static final int PAGE_SIZE = 100;
	private final List<T> fItems;
	private int fStart;

	public DefaultPager(List<T> items) {
		fItems = new ArrayList<>(items);
	}

	@Override
	public boolean isEmpty() {
		return fItems.isEmpty();
	}

	@Override
	public List<T> getCurrentPage() {
		return new ArrayList<>(fItems.subList(Math.min(fStart, fItems.size()), Math.min(fStart + PAGE_SIZE, fItems.size())));
	}

	@Override
	public void nextPage() {
		fStart += PAGE_SIZE;
	}

	@Override
	public boolean onLastPage() {
		return fStart + PAGE_SIZE >= fItems.size();
	}

	@Override
	public Iterator<T> iterator() {
		return fItems.iterator();
	}

	@Override
	public Pager<T> pager() {
		return this;
	}
}
