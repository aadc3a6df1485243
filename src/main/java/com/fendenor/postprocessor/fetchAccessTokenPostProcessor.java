/*
 * Post-processor for a token fetch that logs and re-adds a non-empty error value, or otherwise
 * re-adds a present access_token to the result. The same result object is returned on every path.
 */
package com.fendenor.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fetchAccessTokenPostProcessor implements DataPostProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(fetchAccessTokenPostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {
		String error = result.getParamValueByName("error");

		// The error takes precedence: when both error and access_token are present, the token
		// branch is never reached.
		if (StringUtils.isNotEmpty(error)) {
			result.addStringParam("error", error);

			LOG.error("Error while fetching access token : " + error);
		} else {
			String access_token = result.getParamValueByName("access_token");

			// Unlike the error check, this is only a null test, so an empty token string is still
			// added.
			if (access_token != null) {
				result.addStringParam("access_token", access_token);

				LOG.debug("Access token received");
			} else {
				LOG.debug("Access Token is empty");
			}
		}

		return result;
	}

}
