/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.httpclient;

/**
 * A part of a multipart/form-data body: a field with its values, or a file.
 */
public class MultipartParameter {

	final String name;
	final String[] values;
	final String fileName;
	final byte[] data;
	final boolean file;

	/** A field sent as one part per value. */
	public MultipartParameter(String name, String[] values) {
		this.name = name;
		this.values = values;
		this.fileName = null;
		this.data = null;
		this.file = false;
	}

	/** A file part, sent as application/octet-stream. */
	public MultipartParameter(String fieldName, String fileName, byte[] data) {
		this.name = fieldName;
		this.values = null;
		this.fileName = fileName;
		this.data = data;
		this.file = true;
	}

}
