/* Stand-in for Crowd's Property (the host; not rebuilt): a named property of an entity. */
package com.atlassian.crowd.search.query.entity.restriction;

public final class Property<T> {
	private final String fName;

	public Property(String name) {
		fName = name;
	}

	public String getPropertyName() {
		return fName;
	}
}
