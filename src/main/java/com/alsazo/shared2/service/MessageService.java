/*
 * Contract for a locale and for looking up text by key with string arguments.
 */
package com.alsazo.shared2.service;

import java.util.Locale;

public interface MessageService {

	public Locale getLocale();
	
	public String getMessage(String key, String... args);
	
}
