/* Stand-in for atlassian-user's GroupNameTermQuery (the host's user store; not rebuilt). */
package com.atlassian.user.search.query;

import com.atlassian.user.Group;

public class GroupNameTermQuery implements Query<Group> {
	private final String fTerm;
	private final String fMatchingRule;

	public GroupNameTermQuery(String term, String matchingRule) {
		fTerm = term == null ? "" : term.toLowerCase();
		fMatchingRule = matchingRule;
	}

	@Override
	public boolean matches(String name) {
		String n = name.toLowerCase();
		switch (fMatchingRule) {
		case "starts_with":
			return n.startsWith(fTerm);
		case "ends_with":
			return n.endsWith(fTerm);
		default: // "contains"
			return n.contains(fTerm);
		}
	}
}
