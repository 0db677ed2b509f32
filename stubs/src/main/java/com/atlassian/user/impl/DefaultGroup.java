/* Stand-in for atlassian-user's DefaultGroup (the host's user store; not rebuilt). */
package com.atlassian.user.impl;

import com.atlassian.user.Group;

public class DefaultGroup implements Group {
	private final String fName;

	public DefaultGroup(String name) {
		fName = name;
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Group && fName.equalsIgnoreCase(((Group) o).getName());
	}

	@Override
	public int hashCode() {
		return fName.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return fName;
	}
}
