/* Stand-in for Crowd's EntityDescriptor (the host; not rebuilt). */
package com.atlassian.crowd.search;

public final class EntityDescriptor {
	private static final EntityDescriptor USER = new EntityDescriptor("USER");
	private static final EntityDescriptor GROUP = new EntityDescriptor("GROUP");
	private final String fType;

	private EntityDescriptor(String type) {
		fType = type;
	}

	public static EntityDescriptor user() {
		return USER;
	}

	public static EntityDescriptor group() {
		return GROUP;
	}

	public boolean isUser() {
		return this == USER;
	}

	@Override
	public String toString() {
		return fType;
	}
}
