/*
 * Starts IdhContextLoaderListener on a mock servlet context and expects it to throw.
 */
package com.alsazo.shared2.listener;

import static org.junit.Assert.*;

import javax.servlet.ServletContextEvent;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

public class IdhContextLoaderListenerTest {

	@Test
	public void refusesWithoutSerialJar() {
		MockServletContext sc = new MockServletContext();
		sc.addInitParameter(ContextLoader.CONTEXT_CLASS_PARAM, AnnotationConfigWebApplicationContext.class.getName());
		try {
			new IdhContextLoaderListener().contextInitialized(new ServletContextEvent(sc));
			fail("started without the serial jar");
		} catch (RuntimeException e) {
			// The refusal must happen before the root context is published, or the attribute would
			// stay on the servlet context.
			assertNull(sc.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE));
		}
	}
}
