package com.konylabs.middleware.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in of the Fabric middleware API (the server can't be had here): the server's shared cache. */
public class ResultCache {

	private final Map<String, Object> entries = Collections.synchronizedMap(new LinkedHashMap<>());

	public void insertIntoCache(String key, Object value) {
		entries.put(key, value);
	}

	public Object retrieveFromCache(String key) {
		return entries.get(key);
	}

	public void removeFromCache(String key) {
		entries.remove(key);
	}

	/** What the cache holds now. */
	public Map<String, Object> getEntries() {
		return entries;
	}
}
