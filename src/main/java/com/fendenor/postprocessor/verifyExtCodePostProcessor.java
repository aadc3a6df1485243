/*
 * Post-processor that maps a verification response to a numeric responseCode. It sets 1, with
 * errorCode and errorMessage, when a status value is present, and 0 when only a message is
 * present.
 */
package com.fendenor.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class verifyExtCodePostProcessor implements DataPostProcessor2 {
	private static final Logger LOG = LoggerFactory.getLogger(verifyExtCodePostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {

		LOG.debug("errCode is: {}", result.getParamValueByName("status"));
		LOG.error("errCode is: {}", result.getParamValueByName("status"));
		String errCode = result.getParamValueByName("status");
		String errMsg = result.getParamValueByName("error");

		// A non-empty status counts as failure whatever its value, and the method returns before
		// the message check.
		if (StringUtils.isNotEmpty(errCode)) {
			result.addStringParam("errorCode", errCode);
			result.addStringParam("errorMessage", errMsg);
			result.addIntParam("responseCode", 1);
			return result;
		}
		String message = result.getParamValueByName("message");
		// With neither a status nor a message, no responseCode is added at all.
		if (StringUtils.isNotEmpty(message)) {
			result.addIntParam("responseCode", 0);
		}

		return result;

	}

}
