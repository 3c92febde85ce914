/*
 * Kinds of API the agent reports, each flagged by whether it is carried over HTTP; RMI and JMS are
 * not.
 */
package com.alsazo.shared2.api.agent;

import java.io.Serializable;

public enum ApiAgentType implements Serializable {
	
	REST(true),
	WEBSERVICE(true),
	INVOKER(true),
	HESSIAN(true),
	BURLAP(true),
	HTTPBINARY(true),
	UNKNOWN(true),
	RMI(false),
	JMS(false)
	;	
	
	private final boolean http;
	
	private ApiAgentType(boolean _http) {
		this.http = _http;
	}
	
	public boolean isHttp() {
		return http;
	}
	
}
