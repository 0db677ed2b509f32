/*
 * Holds one space's group names under its lower-cased key, and returns them whole or one page at a
 * time.
 */
package com.jalvevik.confluence.csum.service.cache;

import com.atlassian.user.Group;

import java.util.List;

public class CSUMCachedSpaceGroups implements ICSUMCachedSpaceGroups {
	private final String spaceKey;
	private String[] spaceGroups;

	public CSUMCachedSpaceGroups(final String spaceKey, List<Group> groups) {
		this.spaceKey = spaceKey.toLowerCase();
		
		if (groups != null) {
			spaceGroups = new String[groups.size()];

			int i = 0;
			for (Group group : groups) {
				spaceGroups[i++] = group.getName();
			} 
		}
	}
	
	public String getSpaceKey() {
		return spaceKey;
	}

	public String[] getSpaceGroups() {
		return spaceGroups;
	}

	/**
	 * Copies up to maxGroupRetrieval names starting at offset, then trims the result to the number
	 * found: with 5 names, a maximum of 3 and offset 3, it takes indices 3 and 4 and returns 2
	 * names; an offset at or past the end returns an empty array.
	 */
	public String[] getPagedSpaceGroups(int maxGroupRetrieval, int offset) {
		String[] foundGroups = new String[maxGroupRetrieval];
		int count = 0;
		for (int i = 0; i < maxGroupRetrieval; i++) {
			if (offset + i < spaceGroups.length) {
				foundGroups[i] = spaceGroups[offset + i];
				count++;
			}
		}
		String[] ret = new String[count];
		System.arraycopy(foundGroups, 0, ret, 0, count);
		return ret;
	}
	
}
