/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.cache;

import java.io.Serializable;

/**
 * Marks a cached null, so that a stored "no value" is told apart from a miss.
 */
public class NullCache implements Serializable {

	private static final long serialVersionUID = 1L;

	public NullCache() {
	}

}
