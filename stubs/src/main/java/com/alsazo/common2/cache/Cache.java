/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.cache;

public interface Cache<K, V> {

	V get(K key);

	/** Stores the value and returns the value the caller should hand out. */
	V put(K key, V value);

	void remove(K key);

	void clear();

}
