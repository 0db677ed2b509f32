/* Stand-in for Confluence's SpaceType (the host; not rebuilt). */
package com.atlassian.confluence.spaces;

public final class SpaceType {
	public static final SpaceType GLOBAL = new SpaceType("global");
	public static final SpaceType PERSONAL = new SpaceType("personal");
	private final String fName;

	private SpaceType(String name) {
		fName = name;
	}

	@Override
	public String toString() {
		return fName;
	}
}
