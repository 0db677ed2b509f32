/* Stand-in for atlassian-cache's CacheManager (the host; not rebuilt). */
package com.atlassian.cache;

public interface CacheManager {
	/** The cache of that name, made with the loader and settings given when it does not exist yet. */
	<K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);

	/** The cache of that name, or null. */
	ManagedCache getManagedCache(String name);
}
