/*
 * Reuses the parent's JSON conversion but labels the body text/plain, because this constructor
 * runs after the parent's and overrides its content type.
 */
package com.alsazo.shared2.view;

public class BasicJtxtView extends BasicJsonView {	
	
	
	public static final String DEFAULT_CONTENT_TYPE = "text/plain";
	
	
	public BasicJtxtView() {
		setContentType(DEFAULT_CONTENT_TYPE);
		setExposePathVariables(false);
	}	
	
	
}
