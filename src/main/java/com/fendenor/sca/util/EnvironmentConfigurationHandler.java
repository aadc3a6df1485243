package com.fendenor.sca.util;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.api.ServicesManagerHelper;
import com.konylabs.middleware.controller.DataControllerRequest;

/**
 * Reads the server properties of the environment that the services run in.
 */
public class EnvironmentConfigurationHandler {

	/**
	 * Returns the server property of that name, through the request's services manager, or the
	 * server's own when there is no request; null when the property is not set.
	 */
	public static String getValue(String key, DataControllerRequest request) {
		ServicesManager servicesManager = request != null ? request.getServicesManager()
				: ServicesManagerHelper.getServicesManager();
		return servicesManager.getConfigurableParametersHelper().getServerProperty(key);
	}
}
