/* Stand-in for atlassian-cache's CacheManager service (the host; not rebuilt): maps with loaders. */
package com.atlassian.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInCacheManager implements CacheManager {
	private final Map<String, MapCache<?, ?>> fCaches = new ConcurrentHashMap<>();

	/**
	 * The settings argument is ignored here, so entries never expire and are never evicted, unlike
	 * atlassian-cache, which applies maxEntries and expireAfterAccess.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
		MapCache<K, V> cache = (MapCache<K, V>) fCaches.computeIfAbsent(name, n -> new MapCache<>(loader));
		if (cache.fLoader != loader) {
			// a new loader (e.g. the plug-in started again): its values replace the old ones
			cache.fLoader = loader;
			cache.removeAll();
		}
		return cache;
	}

	@Override
	public ManagedCache getManagedCache(String name) {
		return fCaches.get(name);
	}

	static final class MapCache<K, V> implements Cache<K, V>, ManagedCache {
		private final Map<K, V> fValues = new ConcurrentHashMap<>();
		volatile CacheLoader<K, V> fLoader;

		MapCache(CacheLoader<K, V> loader) {
			fLoader = loader;
		}

		@Override
		public V get(K key) {
			V value = fValues.get(key);
			if (value == null && fLoader != null) {
				value = fLoader.load(key);
				if (value != null) {
					V raced = fValues.putIfAbsent(key, value);
					return raced != null ? raced : value;
				}
			}
			return value;
		}

		@Override
		public Collection<K> getKeys() {
			return new ArrayList<>(fValues.keySet());
		}

		@Override
		public void remove(K key) {
			fValues.remove(key);
		}

		@Override
		public void removeAll() {
			fValues.clear();
		}

		@Override
		public void clear() {
			fValues.clear();
		}
	}
}
