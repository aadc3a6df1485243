/*
 * Post-processor that logs and re-adds a non-empty error value, or otherwise re-adds user_status
 * to the result. Both paths return the same result object.
 */
package com.fendenor.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class getUserStatusPostProcessor implements DataPostProcessor2{
	private static final Logger LOG = LoggerFactory.getLogger(getUserStatusPostProcessor.class);
	@Override
	public Object execute(Result result, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {
		String error = result.getParamValueByName("error");
		String status = result.getParamValueByName("user_status");
		if (StringUtils.isNotEmpty(error)) {
			result.addStringParam("error", error);

			LOG.error("Error while fetching user status : " + error);
			return result;
		} else {
			// Reached when error is null or empty; user_status is re-added even if the backend
			// sent none, so its value may be null.
			result.addStringParam("user_status",status);
		}
		return result;
		
	}

}
