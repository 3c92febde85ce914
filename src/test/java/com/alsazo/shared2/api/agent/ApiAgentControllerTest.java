/*
 * Drives the API catalogue endpoints of the example web application through MockMvc on the full
 * servlet context. It checks the list endpoint's filters and paging, the parameter endpoint's
 * property listing and its error answer, and the output format chosen by extension or Accept
 * header. Answers are parsed with DaoControllerTest's json reader and read by dotted path with at.
 */
package com.alsazo.shared2.api.agent;

import static com.alsazo.shared2.repo.DaoControllerTest.at;
import static com.alsazo.shared2.repo.DaoControllerTest.call;
import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("example")
@ContextConfiguration("file:example/WEB-INF/idh-servlet.xml")
public class ApiAgentControllerTest {

	/**
	 * One request reused in every format check: with ".json" inserted and with different Accept
	 * headers, so all formats describe the same answer.
	 */
	private static final String PARAMETER = "/_/api/parameter?class=com.alsazo.shared2.domain.SysParam&deep=2";

	@Autowired
	private WebApplicationContext wac;
	private MockMvc mvc;

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	@Test
	public void listFiltersByPatternAnnotationAndTypeAndPages() throws Exception {
		// The upper-case pattern still finds the "/_/api/" entries, so the pattern match ignores
		// case. With two matches, index 2 at size 1 yields one row, the second match, so the index
		// counts from 1.
		Object r = call(mvc, get("/_/api/list").param("pattern", "/_/API/").param("annotation", "true")
				.param("type", "REST").param("index", "2").param("size", "1"));
		// Passing the whole parsed answer as the message prints it when the assertion fails.
		assertEquals(r.toString(), 2L, at(r, "data.records"));
		assertEquals(2L, at(r, "data.total"));
		assertEquals(1, ((List<?>)at(r, "data.data")).size());
		assertEquals("/_/api/parameter", at(r, "data.data.0.pattern"));
		assertEquals(true, at(r, "data.data.0.annotation"));
		assertEquals("class", at(r, "data.data.0.parameter.0.name"));
		// The "/_/api/" entries are all annotated and none is of type INVOKER, so either filter
		// removes all of them.
		assertEquals(0L, at(call(mvc, get("/_/api/list").param("pattern", "/_/api/").param("annotation", "false")), "data.records"));
		assertEquals(0L, at(call(mvc, get("/_/api/list").param("pattern", "/_/api/").param("type", "INVOKER")), "data.records"));
		// A DAO route template is listed once, and with annotation false.
		Object dao = call(mvc, get("/_/api/list").param("pattern", "{daoName}/view"));
		assertEquals(1L, at(dao, "data.records"));
		assertEquals(false, at(dao, "data.data.0.annotation"));
	}

	@Test
	public void parameterListsTheDomainsOwnProperties() throws Exception {
		Object r = call(mvc, get(PARAMETER));
		Map<Object, Object> found = new HashMap<Object, Object>();
		// Collected as name-to-type pairs, so the map comparison fails on any extra or missing
		// property regardless of order.
		for (Object p : (List<?>)at(r, "data")) {
			found.put(at(p, "name"), at(p, "type"));
		}
		Map<Object, Object> expected = new HashMap<Object, Object>();
		expected.put("systemCode", "java.lang.Integer");
		expected.put("paramCode", "java.lang.Integer");
		expected.put("value", "java.lang.String");
		expected.put("description", "java.lang.String");
		assertEquals(expected, found);
		// An unknown class gives a failed answer with error code "99" rather than an HTTP error.
		r = call(mvc, get("/_/api/parameter").param("class", "no.such.Type"));
		assertEquals(false, at(r, "success"));
		assertEquals("99", at(r, "error.0.code"));
	}

	@Test
	public void theResponseIsWrittenAsJsonXmlOrText() throws Exception {
		// ".json" goes before the query string, giving "/_/api/parameter.json?class=...".
		MockHttpServletResponse json = mvc.perform(get(PARAMETER.replace("parameter?", "parameter.json?"))).andReturn().getResponse();
		assertTrue(json.getContentType(), json.getContentType().startsWith("application/json"));
		assertEquals(true, at(com.alsazo.shared2.repo.DaoControllerTest.json(json.getContentAsString()), "success"));
		MockHttpServletResponse accept = mvc.perform(get(PARAMETER).header("Accept", "application/json")).andReturn().getResponse();
		// The Accept header and the suffix must produce identical bodies.
		assertEquals(json.getContentAsString(), accept.getContentAsString());
		MockHttpServletResponse xml = mvc.perform(get(PARAMETER).header("Accept", "application/xml")).andReturn().getResponse();
		assertTrue(xml.getContentType(), xml.getContentType().startsWith("application/xml"));
		String body = xml.getContentAsString();
		// The XML body is checked only by its prefix and two fragments, not parsed.
		assertTrue(body, body.startsWith("<?xml") && body.contains("<success>true</success>") && body.contains("<name>systemCode</name>"));
		MockHttpServletResponse text = mvc.perform(get(PARAMETER).header("Accept", "text/plain")).andReturn().getResponse();
		assertTrue(text.getContentType(), text.getContentType().startsWith("text/plain"));
		// text/plain carries the same JSON text; only the content type differs.
		assertEquals(json.getContentAsString(), text.getContentAsString());
	}
}
