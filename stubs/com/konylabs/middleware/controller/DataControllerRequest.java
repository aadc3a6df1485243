package com.konylabs.middleware.controller;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.api.ServicesManagerHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the Fabric middleware API (the server can't be had here): one request to an
 * integration service, with its parameters, headers and attributes as the server was handed them.
 * A parameter added with addRequestParam_ is read back by getParameter.
 */
public class DataControllerRequest {

	private final Map<String, String> parameters;
	private final Map<String, Object> headers;
	private final Map<String, Object> attributes;
	private final Session session = new Session();

	public DataControllerRequest(Map<String, String> parameters, Map<String, Object> headers,
			Map<String, Object> attributes) {
		this.parameters = parameters;
		this.headers = headers;
		this.attributes = attributes;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public void addRequestParam_(String name, String value) {
		parameters.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public String getHeader(String name) {
		Object value = headers.get(name);
		return value == null ? null : value.toString();
	}

	public Map<String, Object> getHeaderMap() {
		return headers;
	}

	/** The one server's services manager, the same that ServicesManagerHelper gives. */
	public ServicesManager getServicesManager() {
		return ServicesManagerHelper.getServicesManager();
	}

	public Session getSession() {
		return session;
	}

	/** The caller's session. */
	public static class Session {
		private final Map<String, Object> attributes = new HashMap<>();

		public void setAttribute(String name, Object value) {
			attributes.put(name, value);
		}
	}
}
