/*
 * Forwards the caller's access token and user name to a user-status lookup. An error from the
 * earlier token step is copied into the result and stops the call. A missing token leaves the map
 * and headers untouched but still returns true.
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

public class getUserStatusPreProcessor implements DataPreProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(getUserStatusPreProcessor.class);

	@Override
	public boolean execute(HashMap hashMap, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse, Result result) throws Exception {

		String error = dataControllerRequest.getParameter("error");
		String access_token = dataControllerRequest.getParameter("access_token");
		
		// Validate for error message and return from here.
		if (StringUtils.isNotEmpty(error)) {
		    LOG.error("Unable to fetch access token with error {} : ", error);
		    result.addStringParam("error", error);
		    return false;
		}
		
		// Validate for empty access token
		if (StringUtils.isNotEmpty(access_token)) {
			// isNotEmpty rejects only null and empty strings, so a whitespace-only token is still
			// sent. The user name is forwarded only inside this branch, so without a token it is
			// never passed on.
			LOG.debug("Access token present while fetching user status");
			dataControllerRequest.addRequestParam_("Authorization", "Bearer " + access_token);
			
			String userName = dataControllerRequest.getParameter("userName");
			if (StringUtils.isNotEmpty(userName)) {
				LOG.debug("User Name = {}", userName);
				hashMap.put("userName", userName);
			} else {
				LOG.error("UserName is empty");
			}

		}

		return true;
	}
}
