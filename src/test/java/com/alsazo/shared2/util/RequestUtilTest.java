/*
 * Tests RequestUtil's helpers for building an OrderSpec from order parameters, parsing a start and
 * end date, parsing a multipart body under a size limit, and encoding query parameters into one
 * parameter and back. MP and multipart() are public and static so other tests can send the same
 * multipart request.
 */
package com.alsazo.shared2.util;

import static org.junit.Assert.*;

import com.alsazo.common2.multipart.Filepart;
import com.alsazo.common2.multipart.Multipart;
import com.alsazo.shared2.domain.base.StringIdEntryVersionDomain;
import com.alsazo.shared2.hibernate.OrderSpec;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class RequestUtilTest {

	/**
	 * Two parts under boundary "BB": field f with value "v", and file field "up" named a.txt
	 * holding DATA. Lines end in CRLF and the body closes with "--BB--".
	 */
	public static final String MP = "--BB\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nv\r\n"
		+ "--BB\r\nContent-Disposition: form-data; name=\"up\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nDATA\r\n--BB--\r\n";

	public static MockHttpServletRequest multipart() {
		MockHttpServletRequest r = new MockHttpServletRequest("POST", "/x");
		r.setContentType("multipart/form-data; boundary=BB");
		r.setContent(MP.getBytes());
		return r;
	}

	/**
	 * Each test gets its own empty request and date format, so parameters set in one test never
	 * reach another.
	 */
	final MockHttpServletRequest r = new MockHttpServletRequest();
	final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");

	@Test
	public void orderSpecDefaultsToEntryTimeDescending() {
		// With no order parameters, the first order for this domain class is entryTime descending.
		Map.Entry<String, OrderSpec.OrderType> o = RequestUtil.createOrderSpec(r, StringIdEntryVersionDomain.class).getOrders().get(0);
		assertEquals("entryTime", o.getKey());
		assertEquals(OrderSpec.OrderType.Descending, o.getValue());
	}

	@Test
	public void orderSpecFromLists() {
		// Spaces around list items are trimmed: "a, b" yields names a and b, paired by position
		// with the types.
		r.setParameter(RequestUtil.PARAM_ORDER_NAME, "a, b");
		r.setParameter(RequestUtil.PARAM_ORDER_TYPE, "Ascending,Descending");
		assertEquals("[a=Ascending, b=Descending]", RequestUtil.createOrderSpec(r, Object.class).getOrders().toString());
	}

	@Test(expected = RuntimeException.class)
	public void orderSpecLengthMismatchRefused() {
		// Two names against one type is a length mismatch and throws.
		r.setParameter(RequestUtil.PARAM_ORDER_NAME, "a,b");
		r.setParameter(RequestUtil.PARAM_ORDER_TYPE, "Ascending");
		RequestUtil.createOrderSpec(r, Object.class);
	}

	@Test
	public void dateRange() throws Exception {
		// Surrounding spaces in a date are trimmed before parsing.
		r.setParameter(RequestUtil.PARAM_DATE_START, " 2024-01-02 ");
		r.setParameter(RequestUtil.PARAM_DATE_END, "2024-01-05");
		Date[] d = RequestUtil.getDateRange(r, f);
		assertEquals(f.parse("2024-01-02"), d[0]);
		assertEquals(f.parse("2024-01-05"), d[1]);
	}

	@Test
	public void dateRangeMissingEndRefused() {
		r.setParameter(RequestUtil.PARAM_DATE_START, "2024-01-02");
		try {
			RequestUtil.getDateRange(r, f);
			fail();
		} catch (Exception e) {
			// The message starts with "END:", naming the missing end date.
			assertTrue(e.getMessage().startsWith("END:"));
		}
	}

	@Test
	public void multipartParsed() {
		Multipart m = RequestUtil.getMultipart(multipart(), 1024);
		assertArrayEquals(new String[] { "v" }, m.getParameterValues("f"));
		Filepart p = m.getFilepartList().get(0);
		assertEquals("up/a.txt/DATA", p.getFieldName() + "/" + p.getName() + "/" + new String(p.getData()));
		// A request that is not multipart gives null rather than an exception.
		assertNull(RequestUtil.getMultipart(r, 1024));
		try {
			// A limit of 3 is smaller than the content, so parsing fails with a message containing
			// "exceeds its maximum".
			RequestUtil.getMultipart(multipart(), 3);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("exceeds its maximum"));
		}
	}

	static Map<String, String> roundTrip(String url, String p, boolean urlDecode) throws Exception {
		String u = RequestUtil.encodeParam(url, p);
		assertTrue(u.startsWith("http://h/p?" + RequestUtil.PARAM_ENCRYPT + "="));
		String v = u.substring(u.indexOf('=') + 1);
		MockHttpServletRequest q = new MockHttpServletRequest();
		q.setParameter(RequestUtil.PARAM_ENCRYPT, urlDecode ? URLDecoder.decode(v, "UTF-8") : v);
		return RequestUtil.decodeParam(q);
	}

	@Test
	public void encodeDecodeRoundTrip() throws Exception {
		assertEquals("{x=1, a=2}", roundTrip("http://h/p?x=1", "a=2", false).toString());
		String u = RequestUtil.encodeParam("http://h/p", "a=2");
		// Decoding the text after '$' as Base64 does not reveal "a=2", so the value is not plain
		// Base64 of the parameters.
		assertFalse(new String(org.apache.commons.codec.binary.Base64.decodeBase64(u.substring(u.indexOf('$') + 1))).contains("a=2"));
	}

	// a servlet container decodes the query string: a '+' of the Base64 value becomes a space
	@Test
	public void encodedUrlSurvivesQueryDecoding() throws Exception {
		assertEquals("{q=~~~~~~}", roundTrip("http://h/p", "q=~~~~~~", true).toString());
	}
}
