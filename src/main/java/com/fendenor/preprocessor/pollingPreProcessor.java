/*
 * Prepares a status poll for a pushed notification. It stops on an error from the earlier step
 * without adding anything to the result. It takes the access token from the result cache rather
 * than from the request, and forwards the notification id when one is given.
 */
package com.fendenor.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pollingPreProcessor implements DataPreProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(pollingPreProcessor.class);

	@Override
	public boolean execute(HashMap hashMap, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse, Result result) throws Exception {

		String error = dataControllerRequest.getParameter("error");
		if (StringUtils.isNotEmpty(error)) {
			LOG.error("Cannot poll the user : " + error);
			return false;
		}

		// Update access_token
		String access_token = Objects.toString(dataControllerRequest.getServicesManager().getResultCache().retrieveFromCache("access_token"), null);
		LOG.debug("Access token present while sending notification : " + StringUtils.isNotBlank(access_token));
		if (StringUtils.isNotBlank(access_token)) {
			dataControllerRequest.addRequestParam_("Authorization", "Bearer " + access_token);
			hashMap.put("Authorization", "Bearer " + access_token);
		}

		// Update notification UUID from the payload
		String notification_uuid = dataControllerRequest.getParameter("notification_uuid");
		if (StringUtils.isNotBlank(notification_uuid))
			hashMap.put("notification_uuid", notification_uuid);

		return true;
	}
}
