/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.support;

/**
 * A cached value that hands out copies of itself instead of the stored instance.
 */
public interface CacheSupport<T> {

	T copyObject();

}
