package com.alsazo.shared2.api.agent;

import java.io.Serializable;

/**
 * One request parameter of an API: its name and its type's name.
 */
public class ApiAgentParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String type;

	public ApiAgentParameter(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

}
