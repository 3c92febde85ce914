/*
 * Starts a local JDK HTTP server on a free port for each test. The server records the method, URI,
 * first value of each header under a lowercase name, and the body of the request it receives, then
 * replies 201 with a Reply header and body "ok". Each test binds a mock servlet request to the
 * thread's request context and calls ModuleServiceImpl.request for module "m", whose base URL
 * points at the server. It then compares what arrived with what was sent. After each test the
 * context is reset and the server stopped.
 */
package com.alsazo.shared2.service.impl;

import static com.alsazo.shared2.service.ModuleService.*;
import static org.junit.Assert.*;

import com.alsazo.shared2.bean.AuthBean;
import com.alsazo.shared2.bean.ModuleBean;
import com.alsazo.shared2.util.RequestUtilTest;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class ModuleServiceImplTest {

	HttpServer srv;
	/**
	 * Concurrent map, because the server handler writes it on the server's thread while the test
	 * thread reads it.
	 */
	final Map<String, String> got = new ConcurrentHashMap<String, String>();

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which svc reads back. A backlog of 0 means the
		// system default.
		srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", x -> {
			got.put("method", x.getRequestMethod());
			got.put("uri", x.getRequestURI().toString());
			// Names are lowercased so lookups such as "x-test" or "authorization" do not depend on
			// the capitalisation the server reports. Only the first value of each header is kept.
			for (Map.Entry<String, List<String>> h : x.getRequestHeaders().entrySet()) got.put(h.getKey().toLowerCase(), h.getValue().get(0));
			got.put("body", StreamUtils.copyToString(x.getRequestBody(), java.nio.charset.StandardCharsets.UTF_8));
			x.getResponseHeaders().add("Reply", "yes");
			// The length 2 matches the two bytes of "ok".
			x.sendResponseHeaders(201, 2);
			x.getResponseBody().write("ok".getBytes());
			x.close();
		});
		srv.start();
	}

	@After
	public void stop() {
		// Clearing the thread-bound request keeps it from leaking into a later test on the same
		// thread.
		RequestContextHolder.resetRequestAttributes();
		srv.stop(0);
	}

	ModuleServiceImpl svc(AuthBean auth, Integer threshold) {
		ModuleBean m = new ModuleBean();
		m.setBaseURL("http://127.0.0.1:" + srv.getAddress().getPort() + "/base");
		m.setAuth(auth);
		ModuleServiceImpl s = new ModuleServiceImpl();
		s.setModuleMap(Collections.singletonMap("m", m));
		s.setUploadFileSizeThreshold(threshold);
		return s;
	}

	static MockHttpServletRequest bind(MockHttpServletRequest r) {
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(r));
		return r;
	}

	@Test
	public void forwardsMethodHeadersParamsAndAuth() throws Exception {
		MockHttpServletRequest r = bind(new MockHttpServletRequest("PUT", "/x"));
		r.addHeader("X-Test", "1");
		// The parameters arrive as the body "a=1&a=2&b=x+y": repeated names are kept in order and
		// a space is encoded as '+'.
		r.addParameter("a", "1", "2");
		r.addParameter("b", "x y");
		AuthBean a = new AuthBean();
		a.setType(AuthBean.AuthType.Basic);
		a.setUsername("alice");
		a.setPassword("ok?>");
		// The path "/p?z=1" is appended to the module's "/base", so the server sees "/base/p?z=1"
		// with method PUT unchanged.
		assertEquals("ok", new String(svc(a, 1024).request("m", "/p?z=1")));
		assertEquals("PUT /base/p?z=1 1 a=1&a=2&b=x+y", got.get("method") + " " + got.get("uri") + " " + got.get("x-test") + " " + got.get("body"));
		// The remote status code and headers are written back as attributes on the request bound
		// to the thread.
		assertEquals(201, r.getAttribute(RESPONSE_CODE_ATTRIBUTE));
		assertEquals("yes", ((Map<?, ?>) r.getAttribute(RESPONSE_HEADER_ATTRIBUTE)).get("Reply"));
		// Basic authorization is the Base64 of "username:password". The password's '?' and '>' are
		// encoded as they are, without URL escaping.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("alice:ok?>".getBytes()), got.get("authorization"));
	}

	@Test
	public void forwardsMultipartUpload() throws Exception {
		bind(RequestUtilTest.multipart());
		svc(null, 1024).request("m", "/u");
		String b = got.get("body");
		// The forwarded body uses its own boundary, so only the content-type prefix is checked,
		// along with the field and file parts taken from RequestUtilTest.multipart().
		assertTrue(got.get("content-type").startsWith("multipart/form-data; boundary="));
		assertTrue(b, b.contains("name=\"f\"\r\n\r\nv\r\n") && b.contains("name=\"up\"; filename=\"a.txt\"") && b.contains("DATA"));
	}

	@Test
	public void acceptEncodingNotForwarded() throws Exception {
		bind(new MockHttpServletRequest("GET", "/x")).addHeader("Accept-Encoding", "gzip");
		svc(null, 1024).request("m", "/");
		assertNull(got.get("accept-encoding"));
	}
}
