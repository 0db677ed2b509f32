/* Stand-in for atlassian-cache's ManagedCache (the host; not rebuilt). */
package com.atlassian.cache;

public interface ManagedCache {
	void clear();
}
