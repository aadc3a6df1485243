package com.konylabs.middleware.registry;

/** Stand-in of the Fabric middleware API (the server can't be had here). */
public class AppRegistryException extends Exception {
	public AppRegistryException(String message) {
		super(message);
	}
}
