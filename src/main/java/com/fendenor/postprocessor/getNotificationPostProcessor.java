/*
 * Post-processor for a push-notification request. On success it takes the request id from
 * auth_req_id, falling back to notification_uuid. When the caller supplied msg_id and a logged-in
 * user name is found, it records msg_id in the result cache. If a serviceKey was also passed, it
 * caches a JSON object with the request id and serviceName under that key, so that a later step
 * can look them up.
 */
package com.fendenor.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class getNotificationPostProcessor implements DataPostProcessor2 {
	private static final Logger LOG = LoggerFactory.getLogger(getNotificationPostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {

		String error = result.getParamValueByName("error_code");

		// Any non-empty error_code skips every cache write below.
		if (StringUtils.isNotEmpty(error)) {
			result.addStringParam("error", error);

			LOG.error("Error while sending push notification : " + error);
		} else {
			String auth_req_id = result.getParamValueByName("auth_req_id");
			if(StringUtils.isBlank(auth_req_id)) {
				// if auth_req_id is not received look for notification_uuid in response
				auth_req_id = result.getParamValueByName("notification_uuid");
			}
			String serviceKey = dataControllerRequest.getParameter("serviceKey");
			String serviceName = dataControllerRequest.getParameter("serviceName");
			if(StringUtils.isNotBlank(auth_req_id)) {
				String msg_id = dataControllerRequest.getParameter("msg_id");
				String userId = "";
				// Any failure while reading the identity is ignored and leaves userId empty, which
				// then suppresses the caching below.
				try {
					if(dataControllerRequest.getServicesManager().getIdentityHandler() != null && dataControllerRequest.getServicesManager().getIdentityHandler().getUserAttributes() != null) {
						userId = Objects.toString(dataControllerRequest.getServicesManager().getIdentityHandler().getUserAttributes().get("UserName"), "");
					}
				} catch (Exception e) {
					// Ignore, user context might not be there
				}

				LOG.debug("CIBA Push Transaction UserID ===== {}" , userId);
				LOG.debug("CIBA Push Transaction Msg Id  == {}" , msg_id);
				// Both msg_id and a user are required; without a serviceKey, only the msg_id
				// marker is stored.
				if(StringUtils.isNotBlank(msg_id) && StringUtils.isNotBlank(userId)) {
					dataControllerRequest.getServicesManager().getResultCache().insertIntoCache(msg_id, "CB_NOTIF_TOKEN");//$NON-NLS-1$
					LOG.debug("CIBA Transaction Service Key ===== {}" , serviceKey);
					if(StringUtils.isNotBlank(serviceKey)) {
						JSONObject authReqJson = new JSONObject();
						authReqJson.put("auth_req_id", auth_req_id);
						authReqJson.put("serviceName", serviceName);
						// For example, auth_req_id r1 and serviceName S give
						// {"auth_req_id":"r1","serviceName":"S"}, with key order not guaranteed,
						// stored under the serviceKey.
						dataControllerRequest.getServicesManager().getResultCache().insertIntoCache(serviceKey, authReqJson.toString());
					}
				}
			}

		}

		return result;
	}

}
