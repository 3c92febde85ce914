/*
 * Mutable holder of a proxy's host, port, java.net.Proxy.Type and credentials; every field starts
 * null, and the port is an Integer so an unset port stays apart from zero.
 */
package com.alsazo.shared2.bean;

import java.net.Proxy;

/**
 * The proxy a module is reached through.
 */
public class ProxyBean {

	private String host;
	private Integer port;
	/**
	 * Taken from java.net.Proxy: DIRECT, HTTP or SOCKS.
	 */
	private Proxy.Type type;
	private String username;
	private String password;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public Proxy.Type getType() {
		return type;
	}

	public void setType(Proxy.Type type) {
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
