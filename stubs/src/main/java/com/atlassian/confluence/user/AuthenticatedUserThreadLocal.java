/* Stand-in for Confluence's AuthenticatedUserThreadLocal (the host; not rebuilt). */
package com.atlassian.confluence.user;

public final class AuthenticatedUserThreadLocal {
	private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

	private AuthenticatedUserThreadLocal() {
	}

	public static ConfluenceUser get() {
		return USER.get();
	}

	public static void set(ConfluenceUser user) {
		USER.set(user);
	}

	public static void reset() {
		USER.remove();
	}

	public static String getUsername() {
		ConfluenceUser user = USER.get();
		return user == null ? null : user.getName();
	}

	public static boolean isAnonymousUser() {
		return USER.get() == null;
	}
}
