/*
 * Lets a request continue when it comes from the desktop channel and a cached approval with status
 * APPROVE exists for it; requests judged non-desktop always pass. The serviceKey parameter looks
 * up cached JSON holding auth_req_id and serviceName, and auth_req_id in turn looks up the cached
 * approval JSON. On approval, serviceName is added to the request and a success audit event is
 * triggered. A missing key, missing approval or any other status returns false without adding
 * anything to result.
 */
package com.fendenor.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.util.AuditEventUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This pre processor validate the transaction approval response from cache
 * 
 *
 */
public class CIBATransactionValidationPreProcessor implements DataPreProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(CIBATransactionValidationPreProcessor.class);

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {

		String serviceKey = request.getParameter("serviceKey");
		// The channel check comes first, so requests with no reporting header or an unparsable one
		// skip this validation entirely.
		boolean isDesktop = isDesktopChannel(request);
		if (!isDesktop) {
			return true;
		}
		if (StringUtils.isNotBlank(serviceKey)) {
			// A cache miss becomes "{}", which leaves authReqId empty and leads to false. A cached
			// value that is not JSON makes the JSONObject constructor throw.
			String authReqJsonStr = Objects
					.toString(request.getServicesManager().getResultCache().retrieveFromCache(serviceKey), "{}");
			JSONObject authReqJson = new JSONObject(authReqJsonStr);
			String authReqId = authReqJson.optString("auth_req_id", "");
			String serviceName = authReqJson.optString("serviceName", "");
			LOG.debug("CIBA Transaction Auth Request ID = {}", String.valueOf(authReqId));
			if (StringUtils.isNotBlank(authReqId)) {
				String authJsonString = Objects
						.toString(request.getServicesManager().getResultCache().retrieveFromCache(authReqId), null);
				LOG.debug("CIBA Transaction Approval JSON = {}", String.valueOf(authJsonString));

				if (StringUtils.isNotBlank(authJsonString)) {
					JSONObject authJsonObj = new JSONObject(authJsonString);
					String authStatus = authJsonObj.optString("clientapprovalstatus");
					LOG.debug("CIBA Transaction Auth Status = {}", String.valueOf(authStatus));
					// The comparison ignores case, so "approve" also passes.
					if ("APPROVE".equalsIgnoreCase(authStatus)) {
													
						request.addRequestParam_("serviceName", serviceName);
						AuditEventUtil.auditEventTrigger(request,response,result,"SID_EVENT_SUCCESS","verify"); 

						return true;
					}
				}
			}
		}
		return false;
	}


	/**
	 * Returns true only when the X-Kony-ReportingParams header URL-decodes to JSON whose chnl is
	 * exactly "desktop". A missing header, invalid JSON or any other channel gives false.
	 */
	private boolean isDesktopChannel(DataControllerRequest request) {
		String reportingParams = request.getHeader("X-Kony-ReportingParams");
		if (StringUtils.isNotBlank(reportingParams)) {
			try {
				JSONObject reportingParamsJson = new JSONObject(
						URLDecoder.decode(reportingParams, StandardCharsets.UTF_8.name()));
				LOG.debug("CIBA Transaction Channel = {}",reportingParamsJson.optString("chnl"));
				if (!reportingParamsJson.optString("chnl").equals("desktop")) {
					return false;
				}
			} catch (JSONException | UnsupportedEncodingException e) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

}
