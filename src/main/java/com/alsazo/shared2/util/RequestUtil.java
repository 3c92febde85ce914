/*
 * Reads request values for a Spring servlet application: it widens date ranges to whole days,
 * builds an OrderSpec from sort parameters, parses multipart uploads and finds the current
 * request. For sealed links, encodeParam builds a query string and hands it to encodeUrlParam,
 * which seals it through cipher under the shared PARAM_KEY into a single _enc parameter.
 * decodeParam reverses this and can cache the result on the request.
 */
package com.alsazo.shared2.util;

import com.alsazo.common2.multipart.Filepart;
import com.alsazo.common2.multipart.Multipart;
import com.alsazo.common2.util.StringUtil;
import com.alsazo.shared2.domain.base.BaseEntryDomain;
import com.alsazo.shared2.domain.base.BaseEntryVersionDomain;
import com.alsazo.shared2.domain.base.LongIdDomain;
import com.alsazo.shared2.hibernate.OrderSpec;
import com.alsazo.shared2.hibernate.OrderSpec.OrderType;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@SuppressWarnings("unchecked")
public final class RequestUtil {
	
	public static final String PARAM_CLEAR       = "p_clear";
	public static final String PARAM_PARAMETER   = "p_param";
	public static final String PARAM_HOST        = "p_host";
	public static final String PARAM_CONFIG_NAME = "p_cfg_name";
	public static final String PARAM_CONFIG_VALUE= "p_cfg_value";
	/**
	 * Read by getDateRange; their values must parse with the caller's SimpleDateFormat.
	 */
	public static final String PARAM_DATE_START  = "p_date_start";
	public static final String PARAM_DATE_END    = "p_date_end";
	
	/**
	 * Read by createOrderSpec; type values must be OrderType constant names such as Descending.
	 */
	public static final String PARAM_ORDER_NAME  = "p_order_name";
	public static final String PARAM_ORDER_TYPE  = "p_order_type";
	
	/**
	 * Serves both as the one query parameter carrying all sealed parameters and as the request
	 * attribute key under which decodeParam caches its map.
	 */
	public static final String PARAM_ENCRYPT     = "_enc";
	
	/**
	 * The parameters of an encoded link are sealed with AES-GCM under this key, so they can be
	 * neither read nor altered outside this server. It is made anew at each start, so a link is
	 * decoded only by the instance that made it.
	 */
	private static final SecretKey PARAM_KEY = createParamKey();
	
	/**
	 * Uses the default time zone: dStart becomes 00:00:00.000 of its day and dEnd 23:59:59.999 of
	 * its day, so 10:15 on one day to 08:00 on a later day spans midnight to that later day's last
	 * millisecond. New Date objects are returned and a null date throws.
	 */
	public static Date[] updateDateRange(Date dStart, Date dEnd) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dStart);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		dStart = cal.getTime();
		
		cal = Calendar.getInstance();
		cal.setTime(dEnd);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		dEnd = cal.getTime();
		return new Date[]{dStart, dEnd};
	}
	
	/**
	 * Trims both values before parsing. A missing or unparseable value throws an Exception
	 * prefixed START: or END:, which shows the failing bound. Start and end are not checked
	 * against each other.
	 */
	public static Date[] getDateRange(HttpServletRequest request, SimpleDateFormat sdf) throws Exception {
		Date dStart = null;
		Date dEnd 	= null;
		
		try {
			dStart = sdf.parse(request.getParameter(PARAM_DATE_START).trim());
		} catch (Exception e) {
			throw new Exception("START: " +e.toString());
		}
		
		try {
			dEnd = sdf.parse(request.getParameter(PARAM_DATE_END).trim());
		} catch (Exception e) {
			throw new Exception("END: " +e.toString());
		}
		
		return new Date[]{dStart, dEnd};
	}
	
	/**
	 * Passes no fallback, so it can return null.
	 */
	public static <ET > OrderSpec createOrderSpec(HttpServletRequest request, Class<ET> clazz) {
		return createOrderSpec(request, clazz, null);
	}
	
	// p_order_name and p_order_type are comma separated lists of equal length
	public static <ET > OrderSpec createOrderSpec(HttpServletRequest request, Class<ET> clazz, OrderSpec def) {
		// Absent parameters become empty strings, so a missing p_order_name takes the default path
		// below.
		String paramOrderName = request.getParameter(PARAM_ORDER_NAME) != null ? request.getParameter(PARAM_ORDER_NAME).trim() : "";
		String paramOrderType = request.getParameter(PARAM_ORDER_TYPE) != null ? request.getParameter(PARAM_ORDER_TYPE).trim() : "";

		// With no explicit name, the field follows the entity type: entryTime for BaseEntryDomain
		// or BaseEntryVersionDomain subclasses, id for LongIdDomain ones, and def for any other
		// type.
		if (paramOrderName.length() == 0) {
			if (BaseEntryDomain.class.isAssignableFrom(clazz) 
				|| BaseEntryVersionDomain.class.isAssignableFrom(clazz)
			) {
				paramOrderName = "entryTime";
			} else if (LongIdDomain.class.isAssignableFrom(clazz)) {
				paramOrderName = "id";
			}
			if (paramOrderName.length() == 0) {
				return def;
			}
			// An empty or unknown p_order_type makes valueOf throw and falls back to Descending;
			// explicit names below get no such fallback.
			OrderType orderType;
			try {
				orderType = OrderType.valueOf(paramOrderType);
			} catch(Exception e) {
				orderType = OrderType.Descending;
			}
			return OrderSpec.create(paramOrderName, orderType);
		}
		
		// Names and types pair by position. An empty type list still splits into one empty entry,
		// so one name with no type passes the length check and then fails in valueOf.
		String[] orderName = paramOrderName.split(",");
		String[] orderType = paramOrderType.split(",");
		if (orderName.length != orderType.length) {
			throw new RuntimeException("Invalid length of p_order_name and p_order_type");
		}
		
		OrderSpec orderSpec = null;

		// Pairs are applied in the given order, the first creating the spec and later ones added
		// to it. An unknown type name is rethrown unchecked.
		try {
			for (int i = 0; i < orderName.length; i++) {
				String fieldName = orderName[i].trim();
				if (orderSpec == null) {
					orderSpec = OrderSpec.create(fieldName, OrderType.valueOf(orderType[i].trim()));
				} else {
					orderSpec = orderSpec.add(fieldName, OrderType.valueOf(orderType[i].trim()));
				}
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		// orderSpec is null only when both lists split to nothing, for example when each parameter
		// is a lone comma; def is then returned.
		return orderSpec != null ? orderSpec : def;
	}
	
	/**
	 * Returns null for a non-multipart request. maxFileSize is both the per-file limit, beyond
	 * which parsing fails and is rethrown unchecked, and the in-memory threshold.
	 */
	public static Multipart getMultipart(HttpServletRequest request, int maxFileSize) {
		boolean isMultiPart = ServletFileUpload.isMultipartContent(request);
    	if (isMultiPart == false) {
    		return null;
    	}
    	try {
			Multipart multipart = new Multipart();
			DiskFileItemFactory fileItemFactory = new DiskFileItemFactory();
			fileItemFactory.setSizeThreshold(maxFileSize);
			ServletFileUpload servletFileUpload = new ServletFileUpload(fileItemFactory);
			servletFileUpload.setFileSizeMax(maxFileSize);
			List<FileItem> items = servletFileUpload.parseRequest(request);
			if (items == null) {
				return multipart;
			}
			// Items are removed as they are taken. Form fields become parameters. File items
			// become Fileparts, with their bytes read by get() before delete() frees any temporary
			// storage.
			while (items.isEmpty() == false) {
				FileItem item = items.remove(0);
				if (item.isFormField()) {
					String fieldName = item.getFieldName();
					String fieldVal  = item.getString();
					multipart.addParameter(fieldName, fieldVal);
				} else {
					Filepart filepart = new Filepart();
					filepart.setFieldName(item.getFieldName());
					filepart.setData(item.get());
					filepart.setName(item.getName());
					filepart.setSize(item.getSize());
					item.delete();
					multipart.addFilepart(item.getFieldName(), filepart);
				}
			}
			return multipart;
		} catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the request Spring has bound to the current thread, or null when none is bound, as
	 * on a background thread.
	 */
	public static HttpServletRequest getHttpServletRequest() {
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
		if (requestAttributes == null) {
			return null;
		}
		return ((ServletRequestAttributes)requestAttributes).getRequest();
	}
	
	/**
	 * Joins entries as name=value with &, in map iteration order, skipping null values. Nothing is
	 * URL-encoded and decodeParam splits on & and =, so names and values must not contain those
	 * characters.
	 */
	public static String encodeParam(String url, Map<String, String> param) {
		String query = "";
		for (Iterator<String> it = param.keySet().iterator(); it.hasNext();) {	
			String name = it.next();
			String value = param.get(name);
			if (value == null) continue;
			query += (query.length() == 0 ? "" : "&") +name+ "=" +value;
		}
		return encodeUrlParam(url, query);
	}
	
	/**
	 * Each argument must already be a name=value pair.
	 */
	public static String encodeParam(String url, String... param) {
		String query = "";
		for (String p : param) {
			query += (query.length() == 0 ? "" : "&") +p;
		}
		return encodeUrlParam(url, query);
	}
	
	/**
	 * Any query already on url moves into the sealed payload, so the result carries only _enc. For
	 * example, /a?x=1 with y=2 gives the payload x=1&y=2, prefixed with a nanoTime string k,
	 * sealed, Base64url-encoded and appended as /a?_enc=k$sealed. With no parameters the bare path
	 * is returned.
	 */
	private static String encodeUrlParam(String url, String query) {
		String u = url;
		String p = "";
		int i = u.indexOf("?");
		if (i != -1) {
			p = u.substring(i+1, u.length());
			u = u.substring(0,  i);
		}
		p += (p.length() != 0 ? "&" : "") +query;
		if (p.length() != 0) {
			// k travels in clear before the $ and also sealed in front of the payload; decodeParam
			// requires the opened text to start with it.
			String k = System.nanoTime()+"";
			p = k +p;
			p = Base64.encodeBase64URLSafeString(cipher(true, p.getBytes()));
			
			u += "?" +PARAM_ENCRYPT+ "=" +k+ "$" +p;
		}
		return u;
	}
	
	public static Map<String, String> decodeParam(HttpServletRequest request) {
		return decodeParam(request, true);
	}
	
	/**
	 * With cache set, the first decoded map is stored on the request and later calls for that
	 * request return it without opening the payload again.
	 */
	public static Map<String, String> decodeParam(HttpServletRequest request, boolean cache) {
		if (cache) {
			Map<String, String> param = (Map<String, String>)request.getAttribute(PARAM_ENCRYPT);
			if (param != null) {
				return param;
			}			
		}
		Map<String, String> param;
		// Any failure yields an empty unmodifiable map instead of an error: a missing _enc
		// parameter, bad Base64, altered cipher text, text sealed under another key, or a k
		// mismatch.
		try {
			String k = "";
			String p = request.getParameter(PARAM_ENCRYPT);
			// Without a $, k stays empty and the whole value is taken as payload.
			int i = p.indexOf("$");
			if (i != -1) {
				k = p.substring(0, i);
				p = p.substring(i+1);
			}
			p = new String(cipher(false, Base64.decodeBase64(p)));
			if (p.startsWith(k) == false) {
				throw new Exception();
			}
			p = p.substring(k.length());
			// The text after k is split into pairs on & and =. Making the map unmodifiable keeps
			// the cached copy from being changed by a caller.
			param = StringUtil.parseToMap(p, "&", "=");
			param = Collections.unmodifiableMap(param);
		} catch(Exception e) {
			param = new HashMap<String, String>();
			param = Collections.unmodifiableMap(param);
		}
		if (cache == true) {
			request.setAttribute(PARAM_ENCRYPT, param);
		}
		return param;
	}
	
	/**
	 * Makes an AES key of the provider's default size. If no AES generator is available,
	 * initialising the class fails.
	 */
	private static SecretKey createParamKey() {
		try {
			return KeyGenerator.getInstance("AES").generateKey();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
	
	// Sealed data is the random 12-byte IV followed by the cipher text and its tag. Opening data
	// that was altered, or sealed under another key, throws.
	private static byte[] cipher(boolean seal, byte[] data) {
		try {
			// A new Cipher is obtained per call because Cipher instances hold state and are not
			// thread-safe.
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			if (!seal) {
				// The leading 12 bytes are taken as the IV, and doFinal checks the 128-bit tag
				// over the rest; input shorter than 12 bytes throws.
				cipher.init(Cipher.DECRYPT_MODE, PARAM_KEY, new GCMParameterSpec(128, data, 0, 12));
				return cipher.doFinal(data, 12, data.length - 12);
			}
			// GCM must not reuse an IV under one key, so each seal draws a fresh random IV.
			byte[] out = new byte[12];
			new SecureRandom().nextBytes(out);
			cipher.init(Cipher.ENCRYPT_MODE, PARAM_KEY, new GCMParameterSpec(128, out));
			byte[] sealed = cipher.doFinal(data);
			// copyOf grows the array behind the IV, and the cipher text and tag fill the rest: a
			// 20-byte input gives 12 + 20 + 16 = 48 bytes.
			out = Arrays.copyOf(out, 12 + sealed.length);
			System.arraycopy(sealed, 0, out, 12, sealed.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
	
}
