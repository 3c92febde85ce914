/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A small HTTP client over HttpURLConnection: one request at a time, optionally through a proxy.
 */
public class HttpClient {

	/** Headers the connection decides itself; Content-Type too when a body is sent. */
	private static final Set<String> OWN_HEADERS = new HashSet<String>(
			Arrays.asList("content-length", "host", "connection", "transfer-encoding"));
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String proxyHost;
	private Integer proxyPort;
	private Proxy.Type proxyType;
	private String proxyUser;
	private String proxyPassword;
	private Integer connectionTimeout;
	private Integer readTimeout;
	private HttpURLConnection connection;

	public void setRequestHeader(String name, String value) {
		for (String key : headers.keySet()) {
			if (key.equalsIgnoreCase(name)) {
				headers.remove(key);
				break;
			}
		}
		headers.put(name, value);
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setProxyPort(Integer proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyType(Proxy.Type proxyType) {
		this.proxyType = proxyType;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	/** In ms; null leaves the default. */
	public void setConnectionTimeout(Integer connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/** In ms; null leaves the default. */
	public void setReadTimeout(Integer readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * POST and PUT send the parameters as an application/x-www-form-urlencoded body, the other
	 * methods in the query string.
	 */
	public HttpResponse sendRequest(String url, HttpMethod method, RequestParameter[] params) throws Exception {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (RequestParameter param : params) {
				String[] values = param.getValues() != null ? param.getValues() : new String[] { "" };
				for (String value : values) {
					if (query.length() > 0) {
						query.append('&');
					}
					query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(value != null ? value : "", "UTF-8"));
				}
			}
		}
		if (method == HttpMethod.POST || method == HttpMethod.PUT) {
			return send(url, method, "application/x-www-form-urlencoded; charset=UTF-8",
					query.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (query.length() > 0) {
			int q = url.indexOf('?');
			if (q < 0) {
				url = url + "?" + query;
			} else if (url.endsWith("?") || url.endsWith("&")) {
				url = url + query;
			} else {
				url = url + "&" + query;
			}
		}
		return send(url, method, null, null);
	}

	/** Sends the parameters as a multipart/form-data body with a random boundary. */
	public HttpResponse sendMultipart(String url, HttpMethod method, MultipartParameter[] params) throws Exception {
		byte[] random = new byte[16];
		RANDOM.nextBytes(random);
		StringBuilder hex = new StringBuilder();
		for (byte b : random) {
			hex.append(String.format("%02x", b & 0xff));
		}
		String boundary = "----FormBoundary" + hex;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (params != null) {
			for (MultipartParameter param : params) {
				if (!param.file) {
					for (String value : param.values != null ? param.values : new String[0]) {
						write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + quote(param.name) + "\"\r\n\r\n");
						write(body, value != null ? value : "");
						write(body, "\r\n");
					}
				} else {
					write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + quote(param.name)
							+ "\"; filename=\"" + quote(param.fileName != null ? param.fileName : "")
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
					if (param.data != null) {
						body.write(param.data);
					}
					write(body, "\r\n");
				}
			}
		}
		write(body, "--" + boundary + "--\r\n");
		return send(url, method, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/** Closes the connection of the last request. */
	public void close() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	private HttpResponse send(String url, HttpMethod method, String contentType, byte[] body) throws IOException {
		close();
		Proxy proxy = proxy();
		HttpURLConnection conn = (HttpURLConnection) (proxy != null ? new URL(url).openConnection(proxy) : new URL(url).openConnection());
		connection = conn;
		conn.setRequestMethod(method.name());
		if (connectionTimeout != null) {
			conn.setConnectTimeout(connectionTimeout);
		}
		if (readTimeout != null) {
			conn.setReadTimeout(readTimeout);
		}
		boolean hasProxyAuthorization = false;
		for (Map.Entry<String, String> header : headers.entrySet()) {
			String name = header.getKey().toLowerCase(Locale.ROOT);
			if (OWN_HEADERS.contains(name) || (body != null && name.equals("content-type"))) {
				continue;
			}
			hasProxyAuthorization |= name.equals("proxy-authorization");
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		if (proxy != null && proxyUser != null && !hasProxyAuthorization) {
			String credentials = proxyUser + ":" + (proxyPassword != null ? proxyPassword : "");
			conn.setRequestProperty("Proxy-Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
		}
		return new HttpResponse(conn);
	}

	private Proxy proxy() {
		if (proxyHost == null || proxyHost.isEmpty() || proxyType == Proxy.Type.DIRECT) {
			return null;
		}
		Proxy.Type type = proxyType != null ? proxyType : Proxy.Type.HTTP;
		int port = proxyPort != null ? proxyPort : (type == Proxy.Type.SOCKS ? 1080 : 80);
		return new Proxy(type, InetSocketAddress.createUnresolved(proxyHost, port));
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}

	/** A name or file name inside a quoted header parameter. */
	private static String quote(String text) {
		return text.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
	}

}
