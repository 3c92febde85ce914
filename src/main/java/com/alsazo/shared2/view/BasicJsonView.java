/*
 * Serializes the model's response object to JSON bytes with a new JSONFormatter on each render,
 * sending it as application/json.
 */
package com.alsazo.shared2.view;

import com.alsazo.common2.formatter.JSONFormatter;

public class BasicJsonView extends BaseView {
	
	public static final String DEFAULT_CONTENT_TYPE = "application/json";	
	
	
	public BasicJsonView() {
		setContentType(DEFAULT_CONTENT_TYPE);
		setExposePathVariables(false);
	}
	
	
	@Override
	public byte[] convert(Object value) throws Exception {
		JSONFormatter fmt = new JSONFormatter();
		return fmt.getResultAsByteArray(value);		
	}

}
