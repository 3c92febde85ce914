/*
 * End-to-end tests of the DAO REST controller of the example web application. Each test creates
 * SysParam rows through "/$/sysParamDao/..." and checks both the JSON answer and, through
 * JdbcTemplate, the tables. Each test takes fresh system codes from a static counter, and every
 * row count filters by that code, so rows left by other tests in the shared database do not
 * interfere. Test DAOs run in a child context built on first use, shared by the tests that need it
 * and closed after the class. The json, at and call helpers are also used by other test classes.
 */
package com.alsazo.shared2.repo;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

import com.alsazo.shared2.repo.rest.SysParamTestDao.Hooks;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sql.DataSource;
import org.junit.*;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("example")
@ContextConfiguration("file:example/WEB-INF/idh-servlet.xml")
public class DaoControllerTest {

	/**
	 * Each incrementAndGet hands out the next unused code: 1001, 1002 and so on.
	 */
	private static final AtomicInteger CODE = new AtomicInteger(1000);
	/**
	 * Static so it is built once per class; closeChild releases it.
	 */
	private static XmlWebApplicationContext child;

	@Autowired
	private WebApplicationContext wac;
	private MockMvc mvc;
	private JdbcTemplate jdbc;

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
		jdbc = new JdbcTemplate(wac.getBean(DataSource.class));
	}

	@AfterClass
	public static void closeChild() {
		if (child != null) {
			child.close();
		}
	}

	/** The test DAOs of repo.rest, served by a child context on the example's session factory. */
	private MockMvc childMvc() {
		if (child == null) {
			child = new XmlWebApplicationContext();
			child.setParent(wac);
			// The child shares the parent's servlet context so MockMvc can be set up on it as a
			// web context.
			child.setServletContext(wac.getServletContext());
			child.setConfigLocation("classpath:rest-child.xml");
			child.refresh();
		}
		return MockMvcBuilders.webAppContextSetup(child).build();
	}

	// ---- JSON reading: {"success":..,"data":..,"error":[{"code":..,"msg":..}]}
	public static Object json(String s) {
		// Recursive-descent reader over s, with i as the cursor shared by v and ws. Objects become
		// LinkedHashMap, arrays ArrayList, integers Long and other numbers Double. That is why
		// tests compare against 3L or (long)code.
		return new Object() {
			int i;
			Object v() {
				ws();
				char c = s.charAt(i);
				if (c == '{' || c == '[') {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					List<Object> l = new ArrayList<Object>();
					i++;
					ws();
					// An empty container skips the loop and consumes its closing bracket in the
					// else branch.
					if (s.charAt(i) != (c == '{' ? '}' : ']')) {
						do {
							if (c == '{') {
								String k = (String)v();
								ws();
								// Steps over the ':' between key and value; the key is read by v
								// and cast to String.
								i++;
								m.put(k, v());
							} else {
								l.add(v());
							}
							ws();
						} while (s.charAt(i++) == ',');
					} else {
						i++;
					}
					return c == '{' ? m : l;
				}
				if (c == '"') {
					StringBuilder b = new StringBuilder();
					for (i++; (c = s.charAt(i++)) != '"'; b.append(c)) {
						if (c == '\\') {
							c = s.charAt(i++);
							int e = "bfnrt".indexOf(c);
							if (c == 'u') {
								// substring's first argument is evaluated before i += 4, so the
								// four digits after 'u' are read and the cursor moves past them.
								c = (char)Integer.parseInt(s.substring(i, i += 4), 16);
							} else if (e >= 0) {
								c = "\b\f\n\r\t".charAt(e);
							}
						}
					}
					return b.toString();
				}
				int st = i;
				// A bare token ends at a comma, closing bracket, closing brace or whitespace.
				while (i < s.length() && ",}] \r\n\t".indexOf(s.charAt(i)) < 0) {
					i++;
				}
				String t = s.substring(st, i);
				// For example, "12" becomes 12L, "1.5" becomes 1.5 and "true" becomes
				// Boolean.TRUE.
				return t.equals("null") ? null : t.equals("true") || t.equals("false") ? (Object)Boolean.valueOf(t)
						: t.matches("-?\\d+") ? (Object)Long.valueOf(t) : Double.valueOf(t);
			}
			void ws() {
				while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
					i++;
				}
			}
		}.v();
	}

	/** Value at a dotted path; list elements by number, e.g. "data.data.0.paramCode". */
	public static Object at(Object o, String path) {
		for (String p : path.split("\\.")) {
			// Lists are indexed by the parsed number, maps by key. For "data.data.0.paramCode" the
			// lookup goes map, map, list element 0, then the paramCode key; a missing last key
			// gives null.
			o = o instanceof List ? ((List<?>)o).get(Integer.parseInt(p)) : ((Map<?, ?>)o).get(p);
		}
		return o;
	}

	public static Object call(MockMvc mvc, MockHttpServletRequestBuilder rb) throws Exception {
		return json(mvc.perform(rb).andReturn().getResponse().getContentAsString());
	}

	/**
	 * kv alternates names and values, and each value is sent as its String.valueOf text.
	 */
	private static MockHttpServletRequestBuilder post(String url, Object... kv) {
		MockHttpServletRequestBuilder rb = org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post(url);
		for (int i = 0; i < kv.length; i += 2) {
			rb.param((String)kv[i], String.valueOf(kv[i + 1]));
		}
		return rb;
	}

	private Object create(int code, int param, String value) throws Exception {
		Object r = call(mvc, post("/$/sysParamDao/create", "systemCode", code, "paramCode", param, "value", value));
		assertEquals(r.toString(), true, at(r, "success"));
		// The id as parsed from the answer, reused in later URLs and comparisons.
		return at(r, "data.id");
	}

	private static void assertError(String code, Object r) {
		assertEquals(r.toString(), false, at(r, "success"));
		assertEquals(r.toString(), code, at(r, "error.0.code"));
	}

	/**
	 * Counts only this test's rows, because the system code is unique to the test.
	 */
	private int count(String table, int code) {
		return jdbc.queryForObject("select count(*) from " + table + " where system_code = ?", Integer.class, code);
	}

	@Test
	public void createAnswersTheSavedRow() throws Exception {
		int code = CODE.incrementAndGet();
		Object r = call(mvc, post("/$/sysParamDao/create", "systemCode", code, "paramCode", 7, "value", "v"));
		assertEquals(true, at(r, "success"));
		assertNotNull(at(r, "data.id"));
		assertNotNull(at(r, "data.entryTime"));
		// JSON integers come back as Long, so the int code is widened before comparing.
		assertEquals((long)code, at(r, "data.systemCode"));
		assertEquals(7L, at(r, "data.paramCode"));
		assertEquals("v", at(r, "data.value"));
		assertEquals(1, count("t_sys_param", code));
	}

	@Test
	public void viewAnswersTheRow() throws Exception {
		int code = CODE.incrementAndGet();
		Object id = create(code, 1, "seen");
		Object r = call(mvc, get("/$/sysParamDao/view/" + id));
		assertEquals(id, at(r, "data.id"));
		assertEquals("seen", at(r, "data.value"));
	}

	@Test
	public void updateChangesOnlyTheFieldsSent() throws Exception {
		int code = CODE.incrementAndGet();
		Object id = call(mvc, post("/$/sysParamDao/create", "systemCode", code, "paramCode", 3, "value", "old", "description", "kept"));
		id = at(id, "data.id");
		// Only value is sent; the assertions below show that the unsent fields keep their stored
		// values.
		assertEquals(true, at(call(mvc, post("/$/sysParamDao/update/" + id, "value", "new")), "success"));
		Object r = call(mvc, get("/$/sysParamDao/view/" + id));
		assertEquals("new", at(r, "data.value"));
		assertEquals("kept", at(r, "data.description"));
		assertEquals(3L, at(r, "data.paramCode"));
		assertEquals((long)code, at(r, "data.systemCode"));
	}

	@Test
	public void deleteRemovesTheRow() throws Exception {
		int code = CODE.incrementAndGet();
		Object id = create(code, 1, "gone");
		assertEquals(true, at(call(mvc, post("/$/sysParamDao/delete/" + id)), "success"));
		assertEquals(0, count("t_sys_param", code));
	}

	@Test
	public void searchFiltersOrdersAndPages() throws Exception {
		int code = CODE.incrementAndGet();
		for (int p = 1; p <= 3; p++) {
			create(code, p, "s" + p);
		}
		create(CODE.incrementAndGet(), 9, "other");
		// Page 1 of size 2, descending by paramCode. Records counts the three rows of this code,
		// not the "other" row, and the page holds paramCode 3 then 2.
		Object r = call(mvc, get("/$/sysParamDao/search/1/2").param("systemCode", "" + code)
				.param("p_order_name", "paramCode").param("p_order_type", "Descending"));
		assertEquals(3L, at(r, "data.records"));
		assertEquals(2, ((List<?>)at(r, "data.data")).size());
		assertEquals(3L, at(r, "data.data.0.paramCode"));
		assertEquals(2L, at(r, "data.data.1.paramCode"));
	}

	@Test
	public void invokeRunsTheNamedMethodWithPositionalParameters() throws Exception {
		int code = CODE.incrementAndGet();
		create(code, 1, "a");
		create(code, 2, "b");
		// var_0 is the alias DaoMethod gives a first parameter that has no @IdhAlias.
		Object r = call(mvc, get("/$/sysParamDao/invoke/findBySystemCode").param("var_0", "" + code));
		assertEquals(2, ((List<?>)at(r, "data")).size());
		assertEquals((long)code, at(r, "data.1.systemCode"));
	}

	@Test
	public void errorAnswers() throws Exception {
		// Expected codes: "03" for an unknown id, "02" for an unknown method, "99" for a create
		// without systemCode.
		assertError("03", call(mvc, get("/$/sysParamDao/view/no-such-id")));
		assertError("03", call(mvc, post("/$/sysParamDao/update/no-such-id", "value", "x")));
		assertError("02", call(mvc, get("/$/sysParamDao/invoke/noSuchMethod")));
		assertError("99", call(mvc, post("/$/sysParamDao/create", "paramCode", 1, "value", "no system code")));
	}

	@Test
	public void domainIndexHeaderWritesTheIndexedTableOnly() throws Exception {
		int code = CODE.incrementAndGet();
		// With Domain-Index 2 the save takes the indexed path, so the row lands in t_sys_param_2
		// alone.
		Object r = call(mvc, post("/$/sysParamDao/create", "systemCode", code, "paramCode", 1, "value", "i").header("Domain-Index", "2"));
		Object id = at(r, "data.id");
		assertEquals(1, count("t_sys_param_2", code));
		r = call(mvc, post("/$/sysParamDao/update/" + id, "value", "j").header("Domain-Index", "2"));
		assertEquals(r.toString(), true, at(r, "success"));
		// The indexed table is read directly by its ID_ column.
		assertEquals("j", jdbc.queryForObject("select value from t_sys_param_2 where ID_ = ?", String.class, id));
		assertEquals(0, count("t_sys_param", code));
		assertEquals(0, count("t_sys_param_1", code));
	}

	@Test
	public void mapByIdParametersAndByCount() throws Exception {
		int code = CODE.incrementAndGet();
		Object a = create(code, 1, "a"), b = create(code, 2, "b");
		Set<Object> both = new HashSet<Object>(Arrays.asList(a, b));
		// Two values under one name; the answer is keyed by id, so its key set must equal both
		// ids.
		Object r = call(childMvc(), get("/$/sysParamTestDao/map").param("id", (String)a, (String)b));
		assertEquals(r.toString(), both, ((Map<?, ?>)at(r, "data")).keySet());
		// The "map/2" form with suffixed names id_0 and id_1 must give the same keys.
		r = call(childMvc(), get("/$/sysParamTestDao/map/2").param("id_0", (String)a).param("id_1", (String)b));
		assertEquals(r.toString(), both, ((Map<?, ?>)at(r, "data")).keySet());
		// Keys are the id strings, so a row is reached as "data.<id>.value".
		assertEquals("b", at(r, "data." + b + ".value"));
	}

	@Test
	public void invokeChecksRequiredAndDefaultParameters() throws Exception {
		int code = CODE.incrementAndGet();
		create(code, 1, "p1");
		create(code, 2, "p2");
		// Sent without parameters, the call is refused with "03". The message names the first
		// parameter by its alias "code" and by its fallback "var_0".
		Object r = call(childMvc(), get("/$/sysParamTestDao/invoke/getBySystemCodeAndParamCode"));
		assertError("03", r);
		assertEquals("code or var_0 is required", at(r, "error.0.msg"));
		// With only code sent, the answer is the row with paramCode 1.
		r = call(childMvc(), get("/$/sysParamTestDao/invoke/getBySystemCodeAndParamCode").param("code", "" + code));
		assertEquals(r.toString(), "p1", at(r, "data.value"));
	}

	@Test
	public void starterValidatorAndFinisherRunAndCanRefuse() throws Exception {
		MockMvc child = childMvc();
		int code = CODE.incrementAndGet();
		// CALLS is a static list shared across requests; clearing it first leaves only this
		// request's hook calls.
		Hooks.CALLS.clear();
		Object r = call(child, post("/$/sysParamTestDao/create", "systemCode", code, "paramCode", 1, "value", "ok"));
		assertEquals("started", at(r, "data.description"));
		// Hooks run in the order starter, validator, finisher; the starter's change to description
		// shows up in the saved row.
		assertEquals(Arrays.asList("start CREATE", "validate CREATE", "finish CREATE true"), Hooks.CALLS);
		Hooks.CALLS.clear();
		// The starter refuses with "S1": no validator or finisher call follows, and no second row
		// is written.
		assertError("S1", call(child, post("/$/sysParamTestDao/create", "systemCode", code, "paramCode", 2, "value", "no-start")));
		assertEquals(Arrays.asList("start CREATE"), Hooks.CALLS);
		assertEquals(1, count("t_sys_param", code));
		Hooks.CALLS.clear();
		assertError("V1", call(child, post("/$/sysParamTestDao/update/" + at(r, "data.id"), "value", "no-valid")));
		// The validator sees the stored old value; its "V1" refusal leaves the value "ok" in the
		// table.
		assertEquals(Arrays.asList("start UPDATE", "validate UPDATE old=ok"), Hooks.CALLS);
		assertEquals("ok", jdbc.queryForObject("select value from t_sys_param where system_code = ?", String.class, code));
	}

	@Test
	public void auditorIdHeaderReachesTheAuditRow() throws Exception {
		int code = CODE.incrementAndGet();
		Object r = call(childMvc(), post("/$/sysParamTestDao/create", "systemCode", code, "paramCode", 1, "value", "audited")
				.header("Auditor-Id", "auditor-" + code));
		String sql = "select count(*) from t_audit where auditor = ? and class_name = 'com.alsazo.shared2.domain.SysParam' and content like ?";
		int n = 0;
		// Polled up to 100 times at 50 ms, since the test does not assume the audit row exists
		// when the answer returns.
		for (int i = 0; i < 100 && n == 0; i++, Thread.sleep(50)) {
			n = jdbc.queryForObject(sql, Integer.class, "auditor-" + code, "%" + at(r, "data.id") + "%");
		}
		assertEquals(1, n);
	}
}
