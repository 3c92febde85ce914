package com.alsazo.shared2.bean;

/**
 * One module that ModuleServiceImpl forwards requests to: its base URL, timeouts in milliseconds
 * (null = the client's default), and an optional proxy and authorization.
 */
public class ModuleBean {

	private String baseURL;
	private Integer connTimeout;
	private Integer readTimeout;
	private ProxyBean proxy;
	private AuthBean auth;

	public String getBaseURL() {
		return baseURL;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public Integer getConnTimeout() {
		return connTimeout;
	}

	public void setConnTimeout(Integer connTimeout) {
		this.connTimeout = connTimeout;
	}

	public Integer getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(Integer readTimeout) {
		this.readTimeout = readTimeout;
	}

	public ProxyBean getProxy() {
		return proxy;
	}

	public void setProxy(ProxyBean proxy) {
		this.proxy = proxy;
	}

	public AuthBean getAuth() {
		return auth;
	}

	public void setAuth(AuthBean auth) {
		this.auth = auth;
	}
}
