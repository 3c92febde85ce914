/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.dto;

import java.io.Serializable;

public class CodeMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String code;
	private final String msg;

	public CodeMsg(String code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	@Override
	public String toString() {
		return code + ": " + msg;
	}

}
