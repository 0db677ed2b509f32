/* Stand-in for Crowd's SecureRandomStringUtils (the host; not rebuilt). */
package com.atlassian.crowd.util;

import java.security.SecureRandom;

public final class SecureRandomStringUtils {
	private static final String ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandomStringUtils INSTANCE = new SecureRandomStringUtils();

	private final SecureRandom fRandom = new SecureRandom();

	private SecureRandomStringUtils() {
	}

	public static SecureRandomStringUtils getInstance() {
		return INSTANCE;
	}

	public String randomAlphanumericString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(ALPHANUMERIC.charAt(fRandom.nextInt(ALPHANUMERIC.length())));
		}
		return sb.toString();
	}
}
