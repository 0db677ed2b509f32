/* Stand-in for atlassian-core's RandomGenerator (the host; not rebuilt). */
package com.atlassian.core.util;

import java.security.SecureRandom;

public final class RandomGenerator {
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String DIGITS = "0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private RandomGenerator() {
	}

	/** A random string of that length: letters, and digits too when includeDigits. */
	public static String randomString(int length, boolean includeDigits) {
		String chars = includeDigits ? LETTERS + DIGITS : LETTERS;
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
