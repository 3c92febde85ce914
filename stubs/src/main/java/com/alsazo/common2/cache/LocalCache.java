/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.alsazo.common2.support.CacheSupport;

/**
 * An in-memory cache, thread-safe. limit 0 = unbounded, else the least recently used entry is
 * evicted past the limit. age in ms, 0 = never expires, else an older entry is dropped on get.
 * useProxy: put returns copyObject() of a CacheSupport value instead of the stored instance.
 */
public class LocalCache<K, V> implements Cache<K, V> {

	private final int limit;
	private final long age;
	private final boolean useProxy;
	private final Map<K, Item<V>> map;

	public LocalCache(int limit) {
		this(limit, 0, false);
	}

	public LocalCache(int limit, long age, boolean useProxy) {
		this.limit = limit;
		this.age = age;
		this.useProxy = useProxy;
		this.map = new LinkedHashMap<K, Item<V>>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, Item<V>> eldest) {
				return LocalCache.this.limit > 0 && size() > LocalCache.this.limit;
			}
		};
	}

	@Override
	public synchronized V get(K key) {
		Item<V> entry = map.get(key);
		if (entry == null) {
			return null;
		}
		if (age > 0 && TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - entry.time) > age) {
			map.remove(key);
			return null;
		}
		return entry.value;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized V put(K key, V value) {
		map.put(key, new Item<V>(value, System.nanoTime()));
		if (useProxy && value instanceof CacheSupport) {
			return (V) ((CacheSupport<?>) value).copyObject();
		}
		return value;
	}

	@Override
	public synchronized void remove(K key) {
		map.remove(key);
	}

	@Override
	public synchronized void clear() {
		map.clear();
	}

	private static final class Item<V> {
		final V value;
		final long time;

		Item(V value, long time) {
			this.value = value;
			this.time = time;
		}
	}

}
