/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.httpclient;

/**
 * A request parameter with all its values.
 */
public class RequestParameter {

	private final String name;
	private final String[] values;

	public RequestParameter(String name, String[] values) {
		this.name = name;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public String[] getValues() {
		return values;
	}

}
