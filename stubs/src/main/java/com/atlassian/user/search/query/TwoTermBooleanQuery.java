/* Stand-in for atlassian-user's TwoTermBooleanQuery (the host's user store; not rebuilt): both terms must match. */
package com.atlassian.user.search.query;

public class TwoTermBooleanQuery<T> implements Query<T> {
	private final Query<T> fFirst;
	private final Query<T> fSecond;

	public TwoTermBooleanQuery(Query<T> first, Query<T> second) {
		fFirst = first;
		fSecond = second;
	}

	@Override
	public boolean matches(String name) {
		return fFirst.matches(name) && fSecond.matches(name);
	}
}
