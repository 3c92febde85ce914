/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.httpclient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The answer of an HttpClient request: status, headers (in the order received) and body.
 */
public class HttpResponse {

	private final HttpURLConnection connection;
	private final int statusCode;
	private final Set<String> keys = new LinkedHashSet<String>();
	private final Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

	HttpResponse(HttpURLConnection connection) throws IOException {
		this.connection = connection;
		this.statusCode = connection.getResponseCode();
		for (int i = 0;; i++) {
			String value = connection.getHeaderField(i);
			if (value == null) {
				break;
			}
			String key = connection.getHeaderFieldKey(i);
			if (key == null) {
				continue;
			}
			List<String> values = headers.get(key);
			if (values == null) {
				values = new ArrayList<String>();
				headers.put(key, values);
				keys.add(key);
			}
			values.add(value);
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Set<String> getResponseHeaderKeys() {
		return Collections.unmodifiableSet(keys);
	}

	/** The values of the header joined with ", ", or null when absent. */
	public String getResponseHeader(String key) {
		List<String> values = headers.get(key);
		if (values == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(value);
		}
		return sb.toString();
	}

	/** The body: the error stream when the status is 400 or more, an empty stream when none. */
	public InputStream asStream() throws IOException {
		InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return in != null ? in : new ByteArrayInputStream(new byte[0]);
	}

}
