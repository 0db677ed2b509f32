/* Stand-in for Confluence's SpaceComparator (the host; not rebuilt): orders spaces by name, then key. */
package com.atlassian.confluence.util;

import java.util.Comparator;

import com.atlassian.confluence.spaces.Space;

public class SpaceComparator implements Comparator<Space> {
	@Override
	public int compare(Space a, Space b) {
		int byName = String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
		return byName != 0 ? byName : a.getKey().compareTo(b.getKey());
	}
}
