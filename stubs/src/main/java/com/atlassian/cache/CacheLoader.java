/* Stand-in for atlassian-cache's CacheLoader (the host; not rebuilt). */
package com.atlassian.cache;

@FunctionalInterface
public interface CacheLoader<K, V> {
	V load(K key);
}
