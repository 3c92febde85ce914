package com.alsazo.shared2.service;

public interface ModuleService {

	public static final String RESPONSE_CODE_ATTRIBUTE				= "RESPONSE_CODE";
	public static final String RESPONSE_HEADER_ATTRIBUTE			= "RESPONSE_HEADER";
	
	
	/**
	 * Forwards the current request to the module's base URL plus path and returns the body's raw
	 * bytes; it may throw any Exception.
	 */
	public byte[] request(String module, String path) throws Exception;
	
}
