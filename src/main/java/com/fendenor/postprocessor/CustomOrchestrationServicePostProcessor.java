/*
 * Post-processor that copies a non-blank access_token from the service result into the shared
 * result cache under the fixed key access_token, then returns the result unchanged.
 */
package com.fendenor.postprocessor;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.api.ServicesManagerHelper;
import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import org.apache.commons.lang.StringUtils;

public class CustomOrchestrationServicePostProcessor implements DataPostProcessor2 {

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		// insert into cache

		String access_token = result.getParamValueByName("access_token");

		// A blank or missing token skips the cache write, so whatever was cached before under that
		// key stays in place.
		if (StringUtils.isNotBlank(access_token)) {

			ServicesManager servicesManager = ServicesManagerHelper.getServicesManager();
			servicesManager.getResultCache().insertIntoCache("access_token", access_token);
		}

		return result;
	}

}
