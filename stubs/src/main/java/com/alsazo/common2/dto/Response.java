/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.dto;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * What a controller answers: the data on success, or the list of errors.
 */
public class Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean success;
	private final Object data;
	private final List<CodeMsg> error;

	private Response(boolean success, Object data, List<CodeMsg> error) {
		this.success = success;
		this.data = data;
		this.error = error;
	}

	public static Response SUCCESS(Object data) {
		return new Response(true, data, null);
	}

	public static Response ERROR(List<CodeMsg> error) {
		return new Response(false, null, error);
	}

	public static Response ERROR(String code, String msg) {
		return ERROR(Collections.singletonList(new CodeMsg(code, msg)));
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getData() {
		return data;
	}

	public List<CodeMsg> getError() {
		return error;
	}

}
