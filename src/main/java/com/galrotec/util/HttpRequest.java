package com.galrotec.util;

import java.util.Properties;

/**
 * A request as WorkerThread parsed it: method, path, headers (names in lower case) and the
 * parameters of the query and of a posted form.
 */
public class HttpRequest {
	private String method = null;
	private String pathInfo = null;
	private Properties headers = new Properties();
	private Properties parameters = new Properties();

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public void setPathInfo(String pathInfo) {
		this.pathInfo = pathInfo;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public String getHost() {
		return headers.getProperty("host");
	}

	/**
	 * The content-length header, or 0 when there is none or it is not a number.
	 */
	public int getContentLength() {
		try {
			return Integer.parseInt(headers.getProperty("content-length", "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public Object getHeaderNames() {
		return headers.keySet();
	}

	public Object getHeaderValues() {
		return headers.values();
	}

	public void addParameters(Properties params) {
		parameters.putAll(params);
	}

	public String getParameter(String name) {
		return parameters.getProperty(name);
	}

	public Object getParameterNames() {
		return parameters.keySet();
	}

	public Object getParameterValues() {
		return parameters.values();
	}
}
