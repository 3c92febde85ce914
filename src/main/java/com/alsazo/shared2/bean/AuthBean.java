package com.alsazo.shared2.bean;

/**
 * The authorization sent to a module; the type's name is the scheme of the header.
 */
public class AuthBean {

	public enum AuthType {
		Basic
	}

	private AuthType type;
	private String username;
	private String password;

	public AuthType getType() {
		return type;
	}

	public void setType(AuthType type) {
		this.type = type;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
