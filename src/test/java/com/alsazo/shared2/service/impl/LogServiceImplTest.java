/*
 * Checks that LogServiceImpl writes to the log4j logger named by its name property and drops
 * messages below its configured level. It also checks that afterPropertiesSet refuses a blank
 * name.
 */
package com.alsazo.shared2.service.impl;

import static org.junit.Assert.*;

import com.alsazo.shared2.service.LogService.Level;
import java.io.StringWriter;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class LogServiceImplTest {

	@Test
	public void levelsBelowConfiguredDropped() throws Exception {
		LogServiceImpl s = new LogServiceImpl();
		s.setName("idh.t");
		s.setLevel(Level.WARN);
		s.afterPropertiesSet();
		StringWriter w = new StringWriter();
		// SimpleLayout writes the level, " - ", then the message, so the expected lines show the
		// service formatting its message as "T >> b".
		Logger.getLogger("idh.t").addAppender(new WriterAppender(new SimpleLayout(), w));
		s.log("T", Level.INFO, "a");
		s.log("T", Level.WARN, "b");
		// An ERROR entry with a null throwable is still written as a plain line.
		s.log("T", Level.ERROR, "c", null);
		String nl = System.lineSeparator();
		assertEquals("WARN - T >> b" + nl + "ERROR - T >> c" + nl, w.toString());
	}

	@Test(expected = Exception.class)
	public void blankNameRefused() throws Exception {
		LogServiceImpl s = new LogServiceImpl();
		s.setName("  ");
		s.afterPropertiesSet();
	}
}
