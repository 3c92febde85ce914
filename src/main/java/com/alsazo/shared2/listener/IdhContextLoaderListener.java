/*
 * Spring web context listener that runs Loader's startup work before the application context is
 * built and Loader's teardown before it closes.
 */
package com.alsazo.shared2.listener;

import javax.servlet.ServletContextEvent;

import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;

public class IdhContextLoaderListener extends ContextLoaderListener {

	public IdhContextLoaderListener() {
		super();
	}
	
	public IdhContextLoaderListener(WebApplicationContext context) {
		super(context);
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try {
			// Any failure in Loader, including expiry, stops startup before the Spring context is
			// created.
			Loader.init(event);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		super.contextInitialized(event);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		Loader.destroy();
		super.contextDestroyed(event);
	}
	
}
