/* Stand-in for Confluence's REST-model Group (the host; not rebuilt). */
package com.atlassian.confluence.api.model.people;

public class Group {
	private final String fName;

	public Group(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}
}
