/* Stand-in for Crowd's EntityDescriptor (the host; not rebuilt). */
package com.atlassian.crowd.search;

public final class EntityDescriptor {
	private static final EntityDescriptor USER = new EntityDescriptor();
	private static final EntityDescriptor GROUP = new EntityDescriptor();

	private EntityDescriptor() {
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
}
