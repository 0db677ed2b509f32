/* Stand-in for atlassian-user's DefaultUser (the host's user store; not rebuilt). */
package com.atlassian.user.impl;

import com.atlassian.user.User;

public class DefaultUser implements User {
	private final String fName;
	private final String fFullName;
	private final String fEmail;
	private boolean fActive = true;

	public DefaultUser(String name, String fullName, String email) {
		fName = name;
		fFullName = fullName;
		fEmail = email;
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public String getFullName() {
		return fFullName;
	}

	@Override
	public String getEmail() {
		return fEmail;
	}

	@Override
	public String getDisplayName() {
		return fFullName;
	}

	@Override
	public String getEmailAddress() {
		return fEmail;
	}

	@Override
	public boolean isActive() {
		return fActive;
	}

	public void setActive(boolean active) {
		fActive = active;
	}

	@Override
	public String toString() {
		return fName;
	}
}
