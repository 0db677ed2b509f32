/* Stand-in for atlassian-cache's CacheManager service (the host; not rebuilt): maps with loaders. */
package com.atlassian.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInCacheManager implements CacheManager {
	private final Map<String, MapCache<?, ?>> caches = new ConcurrentHashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
		MapCache<K, V> cache = (MapCache<K, V>) caches.computeIfAbsent(name, n -> new MapCache<>(n, loader));
		if (cache.loader != loader) {
			// a new loader (e.g. the plug-in started again): its values replace the old ones
			cache.loader = loader;
			cache.removeAll();
		}
		return cache;
	}

	@Override
	public ManagedCache getManagedCache(String name) {
		return caches.get(name);
	}

	/** Empties every cache. */
	public void flushCaches() {
		caches.values().forEach(MapCache::clear);
	}

	static final class MapCache<K, V> implements Cache<K, V>, ManagedCache {
		private final String name;
		private final Map<K, V> values = new ConcurrentHashMap<>();
		volatile CacheLoader<K, V> loader;

		MapCache(String name, CacheLoader<K, V> loader) {
			this.name = name;
			this.loader = loader;
		}

		public String getName() {
			return name;
		}

		@Override
		public V get(K key) {
			V value = values.get(key);
			if (value == null && loader != null) {
				value = loader.load(key);
				if (value != null) {
					V raced = values.putIfAbsent(key, value);
					return raced != null ? raced : value;
				}
			}
			return value;
		}

		@Override
		public Collection<K> getKeys() {
			return new ArrayList<>(values.keySet());
		}

		@Override
		public void remove(K key) {
			values.remove(key);
		}

		@Override
		public void removeAll() {
			values.clear();
		}

		@Override
		public void clear() {
			values.clear();
		}
	}
}
