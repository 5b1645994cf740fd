// Stand-in for Integration Server's HTTPDispatch: an inbound HTTP request's URL and headers.
package com.wm.app.b2b.server;

import java.util.Map;

public class HTTPDispatch {
	private final String url;
	private final Map<String, String> headers;

	public HTTPDispatch(String url, Map<String, String> headers) {
		this.url = url;
		this.headers = headers;
	}

	public String getRequestUrl() {
		return url;
	}

	public Map<String, String> getRequestHeaders() {
		return headers;
	}
}
