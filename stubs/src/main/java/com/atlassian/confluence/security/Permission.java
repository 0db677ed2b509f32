/* Stand-in for Confluence's Permission (the host; not rebuilt). */
package com.atlassian.confluence.security;

public final class Permission {
	public static final Permission ADMINISTER = new Permission("ADMINISTER");
	private final String fName;

	private Permission(String name) {
		fName = name;
	}

	@Override
	public String toString() {
		return fName;
	}
}
