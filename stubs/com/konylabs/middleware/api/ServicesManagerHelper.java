package com.konylabs.middleware.api;

/**
 * Stand-in of the Fabric middleware API (the server can't be had here): gives the one server's
 * services manager, the same that every request gives.
 */
public class ServicesManagerHelper {

	private static final ServicesManager SERVICES_MANAGER = new ServicesManager();

	public static ServicesManager getServicesManager() {
		return SERVICES_MANAGER;
	}
}
