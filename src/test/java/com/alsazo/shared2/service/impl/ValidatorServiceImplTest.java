/*
 * Checks that ValidatorServiceImpl appends CodeMsg entries to a caller's list. With a request
 * bound, the texts come from the message bundle, resolved through the request's Accept-Language
 * locale. Without a bound request, the text is just the code.
 */
package com.alsazo.shared2.service.impl;

import static org.junit.Assert.*;

import com.alsazo.common2.dto.CodeMsg;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;

public class ValidatorServiceImplTest {

	final List<CodeMsg> e = new ArrayList<CodeMsg>();

	static ValidatorServiceImpl v() {
		ReloadableResourceBundleMessageSource m = new ReloadableResourceBundleMessageSource();
		// A "file:" basename is resolved against the working directory, so the bundle is found
		// only when the tests run where example/WEB-INF exists.
		m.setBasename("file:example/WEB-INF/messages");
		ValidatorServiceImpl v = new ValidatorServiceImpl();
		v.setMessageSource(m);
		v.setLocaleResolver(new AcceptHeaderLocaleResolver());
		return v;
	}

	@After
	public void reset() {
		RequestContextHolder.resetRequestAttributes();
	}

	@Test
	public void codesAndTextsInRequest() {
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
		ValidatorServiceImpl v = v();
		// requiredNull returns true for a null value and adds REQUIRED. exist returns false for
		// null and adds nothing, which is why the list below holds three entries, not four.
		assertTrue(v.requiredNull(e, "name", null));
		assertFalse(v.exist(e, "id", null));
		v.greaterThan(e, "end", "start");
		v.systemError(e);
		assertEquals("[REQUIRED: name is required, GREATER_THAN: end must be greater than start, SYSTEM_ERROR: System error]", e.toString());
		assertEquals("x is not found", v.getNotFoundAsResponse("x").getError().get(0).getMsg());
	}

	@Test
	public void codeWithoutRequest() {
		v().invalid(e, "x");
		// No request is bound here, so the message equals its code.
		assertEquals("[INVALID: INVALID]", e.toString());
	}
}
