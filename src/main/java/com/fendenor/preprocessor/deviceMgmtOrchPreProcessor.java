/*
 * Puts a push-approval step in front of device management operations from the desktop channel,
 * using two calls linked through the result cache. Without an auth_req_id, it fetches a
 * client-credentials access token and sends a push naming the device, service and user. It caches
 * the deviceId and serviceName under "DEVICE-" plus the returned id, then returns that id and
 * stops. With the id, it reads that entry and the approval record kept under the bare id. On
 * ACCEPT it checks serviceName, sets type-specific request params, audits, clears both entries and
 * lets the request go on; DENY answers 401.
 */
package com.fendenor.preprocessor;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.util.AuditEventUtil;
import com.fendenor.sca.util.ErrorCodeEnum;
import com.fendenor.sca.util.FabricServiceExecutor;
import com.fendenor.sca.util.TransactionTypeEnum;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class deviceMgmtOrchPreProcessor implements DataPreProcessor2{
	private static final Logger LOG = LoggerFactory.getLogger(deviceMgmtOrchPreProcessor.class);

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse, Result result) throws Exception {
		String user_id;
		String deviceAuthReqId;
		boolean isDesktop = isDesktopChannel(dataControllerRequest);
		// Non-desktop requests skip the approval flow and continue unchanged.
		if (!isDesktop) {
			return true;
		}
		user_id = dataControllerRequest.getParameter("user_id");
		deviceAuthReqId = dataControllerRequest.getParameter("auth_req_id");
		ServicesManager serviceManager = dataControllerRequest.getServicesManager();
		// With no user_id param, the signed-in user's "UserName" attribute is used, so user_id may
		// hold a user name.
		if (StringUtils.isBlank(user_id)) {
			user_id = Objects.toString(dataControllerRequest.getServicesManager().getIdentityHandler()
					.getUserAttributes().get("UserName"), null);
			LOG.debug("UserName in deviceMgmtOrchPreProcessor " + user_id);
		}
		if (StringUtils.isBlank(user_id)) {
			LOG.error("user_id is empty");
			result.addStringParam("error_message", "user_id is empty");
			dataControllerResponse.setResponse("Empty");
			return false;
		}
		if (deviceAuthReqId == null) {
			// Missing deviceUUID, serviceName or deviceName become "". serviceName is not checked
			// on this leg.
			String deviceId = dataControllerRequest.getParameter("deviceUUID") != null ? dataControllerRequest.getParameter("deviceUUID") : "";
			String serviceName = dataControllerRequest.getParameter("serviceName") != null ? dataControllerRequest.getParameter("serviceName") : "";
			String deviceName = dataControllerRequest.getParameter("deviceName") != null ? dataControllerRequest.getParameter("deviceName") : "";
			Map<String, Object> requestParamMap = new HashMap<>();

			// The token call gets no inputs, headers or request. Its access_token is added only
			// when non-empty, and the push is sent either way.
			Result fetchAccessToken = FabricServiceExecutor.invokeService("UnikenClientCredentials",
					"fetchAccessToken", null, null, null, false);
			String access_token = fetchAccessToken.getParamValueByName("access_token");
			if (StringUtils.isNotEmpty(access_token)) {
				requestParamMap.put("access_token", access_token);
			}
			requestParamMap.put("deviceName", deviceName);
			requestParamMap.put("serviceName",serviceName);
			requestParamMap.put("deviceId",deviceId);
			requestParamMap.put("userId", user_id);

			Map<String, Object> hdrMap = dataControllerRequest.getHeaderMap();
			Result pushResult = FabricServiceExecutor.invokeService("UnikenPushNotification",
					"sendPushForNonTransaction", requestParamMap, hdrMap, dataControllerRequest, false);

			String generatedDeviceAuthReqId = pushResult.getParamValueByName("auth_req_id");
			if (generatedDeviceAuthReqId != null) {
				// The "DEVICE-" prefix keeps this entry apart from the approval record, which is
				// kept under the bare id.
				String deviceAuthKey = "DEVICE-".concat(generatedDeviceAuthReqId);
				JSONObject deviceJson = new JSONObject();
				deviceJson.put("deviceId", deviceId);
				deviceJson.put("serviceName", serviceName);
				dataControllerRequest.getServicesManager().getResultCache().insertIntoCache(deviceAuthKey,
						deviceJson.toString());
				result.addParam(new Param("auth_req_id",generatedDeviceAuthReqId));
			} else {
				result.addParam("errmsg", "Failed to send push notification to the device");
				dataControllerResponse.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			}
			// The first leg always stops the request, whether or not the push produced an id.
			return false;
		} else if (deviceAuthReqId != null) {
			String deviceAuthKey = "DEVICE-".concat(deviceAuthReqId);
			// With no cached device entry, deviceId and serviceName stay null. On ACCEPT,
			// isValidEnum(null) is false and the request stops; on DENY the clean-up still runs.
			String associatedDeviceJSON = Objects.toString(dataControllerRequest.getServicesManager().getResultCache().retrieveFromCache(deviceAuthKey), null);
			String deviceId = null;
			String serviceName = null;
			if(associatedDeviceJSON!=null) {
				JSONObject deviceJSON=new JSONObject(associatedDeviceJSON);
				deviceId = 	deviceJSON.optString("deviceId", "");
				serviceName = deviceJSON.optString("serviceName", "");
			}
			String authJsonString = Objects.toString(dataControllerRequest.getServicesManager().getResultCache().retrieveFromCache(deviceAuthReqId), null);

			LOG.debug("authJsonString is: {}",authJsonString);

			if (authJsonString != null) {

				JSONObject authJsonObj = new JSONObject(authJsonString);

				String authStatus = authJsonObj.optString("clientapprovalstatus");
				LOG.debug("CIBA Transaction Auth Status = {}", String.valueOf(authStatus));

				// Statuses other than ACCEPT or DENY add nothing to result and return false,
				// keeping both entries for a retry.
				if ("ACCEPT".equalsIgnoreCase(authStatus)) {
					// Unknown service names are first caught here, after approval. For example, a
					// first call with serviceName "FOO" still sends a push, but its ACCEPT stops
					// at this check.
					if (!org.apache.commons.lang3.EnumUtils.isValidEnum(TransactionTypeEnum.class, serviceName)) {
						result.addErrMsgParam("Unable to perform the requested operation. Please try again later.");
						return false;
					}

					dataControllerRequest.addRequestParam_("pushDeviceId", deviceId);
					dataControllerRequest.addRequestParam_("servicekey", deviceAuthReqId);
					dataControllerRequest.addRequestParam_("serviceName",serviceName);
					// The audit fires before the switch. The REGISTER_NEW_DEVICE exit below
					// returns without removing either cache entry.
					AuditEventUtil.auditEventTrigger(dataControllerRequest, dataControllerResponse, result, "SID_EVENT_SUCCESS", "verify");
					switch(TransactionTypeEnum.valueOf(serviceName)) {

					// isActive is sent as the string "true" or "false" depending on whether the
					// device is being unsuspended or suspended.
					case UNSUSPEND_DEVICE:
						dataControllerRequest.addRequestParam_("isActive", "true");
						break;

					case SUSPEND_DEVICE:
						dataControllerRequest.addRequestParam_("isActive", "false");
						break;
						
					case REGISTER_NEW_DEVICE:
						// The "user_id" attribute of the signed-in user becomes the "id" param. If
						// it is missing or empty, the request stops.
						String spotLightUserId = Objects.toString(serviceManager.getIdentityHandler().getUserAttributes().get("user_id"), null);
						if(org.apache.commons.lang3.StringUtils.isNotEmpty(spotLightUserId)) {
							LOG.debug("Spotlight userId is: {}",spotLightUserId);
							dataControllerRequest.addRequestParam_("id", spotLightUserId);
						}else {
							LOG.error("SpotuserId is null");
							result.addErrMsgParam("Unable to send a new activation code. Please try again later");

							return false;
						}
						break;
						
					case REVOKE_DEVICE:
						// The cached deviceId is put back as deviceUUID, overriding any value sent
						// with this call.
						dataControllerRequest.addRequestParam_("deviceUUID", deviceId);
						break;

					default:
						break;
					}
					// Clearing both entries makes the approval single-use for this auth_req_id.
					serviceManager.getResultCache().removeFromCache(deviceAuthKey);
					serviceManager.getResultCache().removeFromCache(deviceAuthReqId);
					return true;
				} else if ("DENY".equalsIgnoreCase(authStatus)) {
					populateErrorResponse(result, authStatus, ErrorCodeEnum.PUSH_DEVICE_MANAGEMENT_DENIED);
					serviceManager.getResultCache().removeFromCache(deviceAuthKey);
					serviceManager.getResultCache().removeFromCache(deviceAuthReqId);
				}
			} else {
				// With no approval record, the caller gets httpStatusCode 400 and opstatus -1, and
				// both cache entries stay.
				result.addIntParam("httpStatusCode", HttpStatus.SC_BAD_REQUEST);
				result.addIntParam("opstatus", -1);
			}
		}
		return false;
	}
	/**
	 * Decodes the X-Kony-ReportingParams header as URL-encoded UTF-8 JSON and returns true only
	 * when "chnl" is exactly "desktop". A missing header or unparsable value returns false.
	 */
	private boolean isDesktopChannel(DataControllerRequest request ) {
		String reportingParams;
		reportingParams = request.getHeader("X-Kony-ReportingParams");
		if(StringUtils.isNotBlank(reportingParams)) {
			try {
				JSONObject reportingParamsJson = new JSONObject(URLDecoder.decode(reportingParams, StandardCharsets.UTF_8.name()));
				LOG.debug("CIBA Transaction Channel",reportingParamsJson.optString("chnl"));
				if (!reportingParamsJson.optString("chnl").equals("desktop"))  
					return false;
				else
					return true;	
			} catch (JSONException | UnsupportedEncodingException e) {
				return false;
			}
		}
		return false;
	}
	/**
	 * Writes HTTP 401, the enum's message, the raw approval status as ciba_status and opstatus -1
	 * into result.
	 */
	private void populateErrorResponse(Result result, String status, ErrorCodeEnum errEnum) {
		result.addHttpStatusCodeParam(HttpStatus.SC_UNAUTHORIZED);
		result.addStringParam("errmsg", errEnum.getMessage());
		result.addStringParam("ciba_status", status);
		result.addIntParam("opstatus", -1);
	}
}
