/*
 * Turns the access_token request parameter into a Bearer Authorization header, and returns true
 * only when a non-empty token was present.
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

/*
 * This preprocessor is used for the services which requires the get authentication header.
 */
public class getAuthenticationHeaderPreProcessor implements DataPreProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(getAuthenticationHeaderPreProcessor.class);

	@Override
	public boolean execute(HashMap inputParams, DataControllerRequest request, DataControllerResponse dataControllerResponse, Result result) throws Exception {
		String access_token = request.getParameter("access_token");
		if (StringUtils.isNotEmpty(access_token)) {
			LOG.debug("Authorization Header is set");
			// For example, a token abc123 yields the header value Bearer abc123; nothing is put
			// into the input map.
			request.addRequestParam_("Authorization", "Bearer " + access_token);
			return true;
		}
		LOG.debug("No access token found.");
		// Null and empty tokens both end here; a token made of spaces is not empty, so it would
		// still pass.
		return false;
	}
}
