/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.formatter;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

/**
 * What a class writes: its getters by output name, in a stable order.
 */
public class ClassFormatter {

	private final Map<String, Method> getters;

	ClassFormatter(Map<String, Method> getters) {
		this.getters = Collections.unmodifiableMap(getters);
	}

	public Map<String, Method> getGetters() {
		return getters;
	}

}
