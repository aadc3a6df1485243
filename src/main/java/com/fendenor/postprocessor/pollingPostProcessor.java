/*
 * Post-processor for a polling call. When there is no error, it copies action_response, status and
 * the notification_uuid request parameter into the result. It then caches the approval outcome
 * under that id.
 */
package com.fendenor.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pollingPostProcessor implements DataPostProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(pollingPostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {
		String error = result.getParamValueByName("error");

		if (StringUtils.isNotEmpty(error)) {
			result.addStringParam("error", error);

			LOG.error("Error while polling : " + error);
		} else {
			// The request's notification_uuid serves both as the auth_req_id output and as the
			// cache key.
			String authReqId = dataControllerRequest.getParameter("notification_uuid");
			String action_response = result.getParamValueByName("action_response");
			String status = result.getParamValueByName("status");
			if (action_response != null) {

				result.addStringParam("action_response", action_response);
				result.addStringParam("status", status);
				result.addStringParam("auth_req_id", authReqId);
				LOG.debug("Action Response for polling : " + action_response);
			} else {
				LOG.debug("Action Response is empty");
			}
			// The cache write happens whether or not action_response arrived. For example,
			// approved gives {"clientapprovalstatus":"approved"}, while a null value is left out
			// by JSONObject.put, giving {}.
			JSONObject statusObj = new JSONObject();
			statusObj.put("clientapprovalstatus", action_response);
			dataControllerRequest.getServicesManager().getResultCache().insertIntoCache(authReqId,
					statusObj.toString());
		}

		return result;
	}

}
