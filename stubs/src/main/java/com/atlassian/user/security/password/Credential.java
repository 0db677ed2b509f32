/* Stand-in for atlassian-user's Credential (the host's user store; not rebuilt). */
package com.atlassian.user.security.password;

public final class Credential {
	private final String fValue;

	private Credential(String value) {
		fValue = value;
	}

	public static Credential unencrypted(String password) {
		return new Credential(password);
	}

	public String getValue() {
		return fValue;
	}
}
