package com.konylabs.middleware.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in of the Fabric middleware API (the server can't be had here): the server properties. */
public class ConfigurableParametersHelper {

	private final Map<String, String> serverProperties = new ConcurrentHashMap<>();

	public String getServerProperty(String name) {
		return serverProperties.get(name);
	}

	public void setServerProperty(String name, String value) {
		serverProperties.put(name, value);
	}
}
