/* Stand-in for atlassian-cache's Cache (the host; not rebuilt). */
package com.atlassian.cache;

import java.util.Collection;

public interface Cache<K, V> {
	/** The cached value, loaded through the cache's loader when absent (null if the loader gives null). */
	V get(K key);

	Collection<K> getKeys();

	void remove(K key);

	void removeAll();
}
