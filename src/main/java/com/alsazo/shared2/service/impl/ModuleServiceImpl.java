/*
 * Relays the current servlet request to a configured module's base URL plus a path and returns the
 * response body as bytes. It copies the incoming headers and adds the module's proxy, credentials
 * and timeouts. It forwards either the plain parameters or the multipart fields and files. The
 * response status and headers are stored as request attributes for the caller, and the HttpClient
 * is closed in every outcome.
 */
package com.alsazo.shared2.service.impl;

import com.alsazo.common2.httpclient.HttpClient;
import com.alsazo.common2.httpclient.HttpMethod;
import com.alsazo.common2.httpclient.HttpResponse;
import com.alsazo.common2.httpclient.MultipartParameter;
import com.alsazo.common2.httpclient.RequestParameter;
import com.alsazo.common2.multipart.Filepart;
import com.alsazo.common2.multipart.Multipart;
import com.alsazo.shared2.bean.AuthBean;
import com.alsazo.shared2.bean.ModuleBean;
import com.alsazo.shared2.bean.ProxyBean;
import com.alsazo.shared2.dao.AuditDao;
import com.alsazo.shared2.service.ModuleService;
import com.alsazo.shared2.util.RequestUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class ModuleServiceImpl implements ModuleService {

	private Integer uploadFileSizeThreshold;
	
	private Map<String, ModuleBean> moduleMap = new HashMap<String, ModuleBean>();
	
	public void setUploadFileSizeThreshold(Integer uploadFileSizeThreshold) {
		this.uploadFileSizeThreshold = uploadFileSizeThreshold;
	}
	
	public void setModuleMap(Map<String, ModuleBean> moduleMap) {
		this.moduleMap = moduleMap;
	}

	@Override
	public byte[] request(String module, String path) throws Exception {
		HttpClient client = null;
		try {
			// An unknown module name yields null here, and the first use of mod below then throws
			// a NullPointerException.
			ModuleBean mod = moduleMap.get(module);
			// Needs a request bound to the current thread by Spring; with none,
			// getRequestAttributes returns null and this line throws.
			HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
			// Upper-cased so the name can be matched by HttpMethod.valueOf further down.
			String mtd = request.getMethod().toUpperCase();
			client = new HttpClient();
			Enumeration<String> headerNames = request.getHeaderNames();
			while (headerNames.hasMoreElements()) {
				String name = headerNames.nextElement();
				// Header names are case-insensitive. The client's accepted encodings are not passed
				// on, so the body below is copied byte for byte.
				if (!"accept-encoding".equalsIgnoreCase(name)) {
					client.setRequestHeader(name, request.getHeader(name));
				}
			}
			
			ProxyBean proxy = mod.getProxy();
			if (proxy != null) {
				client.setProxyHost(proxy.getHost());
				client.setProxyPassword(proxy.getPassword());
				client.setProxyPort(proxy.getPort());
				client.setProxyType(proxy.getType());
				client.setProxyUser(proxy.getUsername());
			}
			
			AuthBean auth = mod.getAuth();
			// A null auth type sends no credential headers, and otherwise one value goes into both
			// Authorization and Proxy-Authorization. getBytes uses the platform default charset,
			// so non-ASCII credentials are encoded per that charset.
			if (auth != null && auth.getType() != null) {
				String user = (auth.getUsername() != null ? auth.getUsername() : "");
				String pass = (auth.getPassword() != null ? auth.getPassword() : "");
				// A missing username or password becomes empty. The credentials use standard
				// Base64. For example, user "a" and pass "b" give "a:b", which encodes to "YTpi".
				String text = auth.getType().name() + " " + new String(Base64.encodeBase64((user + ":" + pass).getBytes()));
				client.setRequestHeader("Authorization", text);  
				client.setRequestHeader("Proxy-Authorization", text);
			}
			client.setConnectionTimeout(mod.getConnTimeout());
			client.setReadTimeout(mod.getReadTimeout());
			
			// An auditor set as a request attribute is forwarded as a header of the same name.
			String auditor = (String)request.getAttribute(AuditDao.AUDITOR);
			if (auditor != null) {
				client.setRequestHeader(AuditDao.AUDITOR, auditor);
			}
			
			HttpMethod method = HttpMethod.valueOf(mtd);
			// A null result means the request is not multipart, which picks the branch below.
			Multipart multipart = RequestUtil.getMultipart(request, uploadFileSizeThreshold);
			HttpResponse response;
			TreeMap<String, String> treeMap = new TreeMap<String, String>();
			if (multipart == null) {
				// Each parameter name is sent once with all its values, as the servlet reports
				// them.
				List<RequestParameter> requestParameters = new ArrayList<RequestParameter>();
				Enumeration<String> paramNames = request.getParameterNames();
				while (paramNames.hasMoreElements()) {
					String name = paramNames.nextElement();
					String[] value = request.getParameterValues(name);
					requestParameters.add(new RequestParameter(name, value));
					String tval = "";
					for (int i=0; i<value.length; i++) {
						tval += (i == 0 ? "" : ",") + value[i];
					}
					treeMap.put(name, tval);
				}
				RequestParameter[] parameters = requestParameters.toArray(new RequestParameter[0]);
				response = client.sendRequest(mod.getBaseURL() + path, method, parameters);
			} else {
				// Plain fields go first, then each uploaded file with its field name, file name
				// and data.
				List<MultipartParameter> multipartParameters = new ArrayList<MultipartParameter>();
				Set<String> set = multipart.getParameterNames();
				if (set != null) {
					for (String name : set) {
						String[] value = multipart.getParameterValues(name);
						multipartParameters.add(new MultipartParameter(name, value));
						String tval = "";
						for (int i=0; i<value.length; i++) {
							tval += (i == 0 ? "" : ",") + value[i];
						}
						treeMap.put(name, tval);
					}
				}
				List<Filepart> files = multipart.getFilepartList();
				if (files != null) {
					for (Filepart fp : files) {
						multipartParameters.add(new MultipartParameter(fp.getFieldName(), fp.getName(), fp.getData()));
					}
				}
				MultipartParameter[] parameters = multipartParameters.toArray(new MultipartParameter[0]);
				response = client.sendMultipart(mod.getBaseURL() + path, method, parameters);
			}
			
			// Headers are flattened to one value per key, as getResponseHeader returns it. The
			// status and headers are left on the request because the method itself returns only
			// the body.
			int code = response.getStatusCode();
			Set<String> headerKeys = response.getResponseHeaderKeys();
			Map<String, String> headers = new HashMap<String, String>();
			if (headerKeys != null) {
				for (String key : headerKeys) {
					headers.put(key, response.getResponseHeader(key));
				}
			}
			request.setAttribute(RESPONSE_CODE_ATTRIBUTE, code);
			request.setAttribute(RESPONSE_HEADER_ATTRIBUTE, headers);
			
			// The whole body is buffered in memory in 4096-byte reads; the loop stops once read
			// returns 0 or -1.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = response.asStream();
			byte[] buf = new byte[4096];
			int bytesRead;
			while ((bytesRead = in.read(buf)) > 0) {
				out.write(buf, 0, bytesRead);
			}	
			
			return out.toByteArray();
		} catch (Exception e) {
			throw e;
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (Exception e) {}
			}
		}	
	}

}
