/* Stand-in for Crowd's GroupTermKeys (the host; not rebuilt). */
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class GroupTermKeys {
	public static final Property<String> NAME = new Property<>("name");

	private GroupTermKeys() {
	}
}
