/*
 * Turns an access_token request param into a Bearer Authorization request param and an inputMap
 * entry. It stops the request when an error param is present or the token is blank.
 */
package com.fendenor.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenVerificationPreProcessor implements DataPreProcessor2 {
	private static final Logger LOG = LoggerFactory.getLogger(TokenVerificationPreProcessor.class);

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse, Result result) throws Exception {
		String error = dataControllerRequest.getParameter("error");
		// The error param is checked first, so it stops the request even when a token also
		// arrives.
		if (StringUtils.isNotEmpty(error)) {
			LOG.error("Failed in TokenVerificationPreProcessor : " + error);
			return false;
		}
		String accessToken = dataControllerRequest.getParameter("access_token");
		LOG.debug("Access token to fetch attributes present : " + StringUtils.isNotBlank(accessToken));
		// A blank or whitespace token is rejected. A token "abc" becomes the Authorization value
		// "Bearer abc".
		if (StringUtils.isNotBlank(accessToken)) {
			dataControllerRequest.addRequestParam_("Authorization",
					"Bearer " + accessToken);
			inputMap.put("access_token", accessToken);
			return true;
		}
		LOG.error("Failed in fetching access token");
		return false;
	}

}
