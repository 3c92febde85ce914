package com.alsazo.shared2.service;

public interface ModuleService {

	public static final String RESPONSE_CODE_ATTRIBUTE				= "RESPONSE_CODE";
	public static final String RESPONSE_HEADER_ATTRIBUTE			= "RESPONSE_HEADER";
	
	
	/**
	 * Takes a mapping and a JSON string, returns raw bytes, and may throw any Exception.
	 */
	public byte[] request(String mapping, String json) throws Exception;
	
}
