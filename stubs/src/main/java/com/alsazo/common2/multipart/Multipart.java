/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.multipart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fields and files of a multipart request, in the order they were added.
 */
public class Multipart {

	private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
	private final List<Filepart> fileparts = new ArrayList<Filepart>();

	public void addParameter(String name, String value) {
		List<String> values = parameters.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			parameters.put(name, values);
		}
		values.add(value);
	}

	/** Adds the file; its fieldName is set from fieldName when it has none. */
	public void addFilepart(String fieldName, Filepart filepart) {
		if (filepart.getFieldName() == null) {
			filepart.setFieldName(fieldName);
		}
		fileparts.add(filepart);
	}

	public Set<String> getParameterNames() {
		return parameters.keySet();
	}

	/** The values of name in order, or null when there are none. */
	public String[] getParameterValues(String name) {
		List<String> values = parameters.get(name);
		return values != null ? values.toArray(new String[values.size()]) : null;
	}

	public List<Filepart> getFilepartList() {
		return fileparts;
	}

}
