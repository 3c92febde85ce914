/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.httpclient;

public enum HttpMethod {
	GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
}
