package com.alsazo.shared2.repo;

/**
 * Added to every DAO and service proxy: "$$" returns the handler behind the proxy.
 */
public interface ProxyHandler {

	public Object $$();
	
}
