/*
 * Puts a push-approval step in front of a desktop sign-in management operation, using two calls
 * that share state through the result cache. When no auth_req_id is passed, it checks serviceName
 * against TransactionTypeEnum and sends a push. It caches the operation's inputs as JSON under
 * "TXN-" plus the returned auth_req_id, gives that id back and stops the request. When the caller
 * comes back with that id, it reads the cached inputs and a separate approval record kept under
 * the bare id. ACCEPT restores the inputs onto the request, audits, clears both entries and lets
 * the request go on; other outcomes stop it. Requests from other channels pass straight through.
 */
package com.fendenor.preprocessor;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCAGeneralSignInMgmtOrchPreProcessor implements DataPreProcessor2{
	private static final Logger LOG = LoggerFactory.getLogger(SCAGeneralSignInMgmtOrchPreProcessor.class);

	/**
	 * Returns true only when the request may go on: on a non-desktop channel, or after an ACCEPT.
	 * Every other path returns false after writing errors or the auth_req_id into result.
	 */
	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse, Result result) throws Exception {
		String userName;
		String authReqId;
		// Requests that are not from the desktop channel skip the whole approval flow and are
		// returned untouched.
		boolean isDesktop = isDesktopChannel(dataControllerRequest);
		if (!isDesktop) {
			return true;
		}
		userName = dataControllerRequest.getParameter("userName");
		authReqId = dataControllerRequest.getParameter("auth_req_id");
		ServicesManager serviceManager = dataControllerRequest.getServicesManager();
		// When no userName is passed, it falls back to the signed-in user's "UserName" attribute.
		// The null default keeps a missing attribute null, so the next check catches it.
		if (StringUtils.isBlank(userName)) {
			userName = Objects.toString(dataControllerRequest.getServicesManager().getIdentityHandler()
					.getUserAttributes().get("UserName"), null);
			LOG.debug("UserName in deviceMgmtOrchPreProcessor " + userName);
		}
		// Both legs need a user name, so a blank one ends either leg with an "Empty" response.
		if (StringUtils.isBlank(userName)) {
			LOG.error("userName is empty");
			result.addStringParam("error_message", "userName is empty");
			dataControllerResponse.setResponse("Empty");
			return false;
		}
		// No auth_req_id marks the first leg (send the push). A present one marks the second leg
		// (act on the approval).
		if (authReqId == null) {
			// A missing serviceName becomes "", which isValidEnum rejects, so the caller gets
			// "Invalid Service Name".
			String serviceName = dataControllerRequest.getParameter("serviceName") != null ? dataControllerRequest.getParameter("serviceName") : "";
			Map<String, Object> requestParamMap = new HashMap<>();
			// The check must come before valueOf below, because valueOf throws
			// IllegalArgumentException for a name the enum lacks.
			if (!org.apache.commons.lang3.EnumUtils.isValidEnum(TransactionTypeEnum.class, serviceName)) {
				result.addErrMsgParam("Invalid Service Name");
				return false;
			}
			
		    switch (TransactionTypeEnum.valueOf(serviceName)) {
		    case ADD_NEW_EMAIL:
		    case UPDATE_EMAIL_ADDRESS:
		    	
		    	String emailIds = dataControllerRequest.getParameter("EmailIds");
		    	if(org.apache.commons.lang3.StringUtils.isNotEmpty(emailIds)) {
		    		JSONArray emailIdsArr = new JSONArray(emailIds);
		    		JSONObject emailObj  = emailIdsArr.getJSONObject(0);
		    		requestParamMap.put("emailAddress", emailObj.optString("value", ""));
		    	}
		    	break;
		    
		    case ADD_NEW_PHONE_NUMBER:
		    case UPDATE_PHONE_NUMBER:
		    	
		    	String phoneNumbers = dataControllerRequest.getParameter("phoneNumbers");
		    	if(org.apache.commons.lang3.StringUtils.isNotEmpty(phoneNumbers)) {
		    		JSONArray phoneNumbersArr = new JSONArray(phoneNumbers);
		    		JSONObject phoneNumberObj  = phoneNumbersArr.getJSONObject(0);
		    		LOG.debug("Phone number is: {}",phoneNumberObj.optString("phoneNumber", ""));
		    		requestParamMap.put("phoneNumber",phoneNumberObj.optString("phoneNumber", "") );
		    		requestParamMap.put("phoneCountryCode", phoneNumberObj.optString("phoneCountryCode", ""));
		    	}
		    	break;
		    	
		    case SUSPEND_USER:
		    	requestParamMap.put("userId", userName);
		    	break;
		    
		    default:
		    	break;
		  }
			// serviceName and userId are sent for every type, so userId ends up as userName
			// whatever the switch set.
			requestParamMap.put("serviceName",serviceName);
			requestParamMap.put("userId", userName);

			Map<String, Object> hdrMap = dataControllerRequest.getHeaderMap();
			// The incoming request's headers are forwarded to the push service. The flow goes on
			// only if its result carries an auth_req_id.
			Result pushResult = FabricServiceExecutor.invokeService("UnikenPushNotification",
					"sendPushForNonTransaction", requestParamMap, hdrMap, dataControllerRequest, false);

			String generatedAuthReqId = pushResult.getParamValueByName("auth_req_id");
			if (generatedAuthReqId != null) {
				// The "TXN-" prefix keeps this pending-operation entry apart from the approval
				// record, which the second leg reads under the bare id.
				String txnAuthKey = "TXN-".concat(generatedAuthReqId);
				JSONObject txnJson = new JSONObject();
				txnJson.put("serviceName", serviceName);
				// This switch picks the raw request values to keep for replay after approval. Any
				// other valid type ends with "Invalid Service Name" after the push has already
				// gone out, and nothing is cached.
				switch (TransactionTypeEnum.valueOf(serviceName)) {
				case ADD_NEW_EMAIL:
				case UPDATE_EMAIL_ADDRESS:
					txnJson.put("EmailIds", dataControllerRequest.getParameter("EmailIds"));
					txnJson.put("modifiedByName", dataControllerRequest.getParameter("modifiedByName"));
					break;
				case ADD_NEW_PHONE_NUMBER:
				case UPDATE_PHONE_NUMBER:
					txnJson.put("phoneNumbers", dataControllerRequest.getParameter("phoneNumbers"));
					txnJson.put("modifiedByName", dataControllerRequest.getParameter("modifiedByName"));
					break;
				case SUSPEND_USER:
					txnJson.put("userId", userName);
					break;
				// Both password fields are kept as given, so they can be copied back onto the
				// request once the push is accepted.
				case CHANGE_OLB_PASSWORD:
					txnJson.put("currentPassword", dataControllerRequest.getParameter("currentPassword"));
					txnJson.put("password", dataControllerRequest.getParameter("password"));
					break;
				default:
					result.addErrMsgParam("Invalid Service Name");
					return false;
				}
				// pending transaction data is kept until the push approval comes back
				serviceManager.getResultCache().insertIntoCache(txnAuthKey, txnJson.toString());
				// Only the auth_req_id param from the push result goes back to the caller, who
				// must send it on the second call.
				result.addParam(pushResult.getParamByName("auth_req_id"));
			} else {
				// Without an auth_req_id nothing is cached, and the caller gets HTTP 400.
				result.addParam("errmsg", "Failed to send push notification to the device");
				dataControllerResponse.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			}
			// The first leg always stops the request, so the operation itself never runs before
			// approval.
			return false;
		} else if (authReqId != null) {
			String txnAuthKey = "TXN-".concat(authReqId);
			// With no pending entry (for example, one already removed after an earlier ACCEPT or
			// DENY), the second leg cannot know what to run and stops.
			String associatedTxnJSON = Objects.toString(serviceManager.getResultCache().retrieveFromCache(txnAuthKey),
					null);
			String serviceName = null;
			if (associatedTxnJSON == null) {
				result.addParam("errmsg", "Unable to perform the requested operation. Please try again later.");
				return false;
			}
			JSONObject txnJson = new JSONObject(associatedTxnJSON);
			serviceName = txnJson.optString("serviceName", "");
			// The serviceName from the cache replaces any value in the request, so the operation
			// that runs is the one that was pushed for approval.
			dataControllerRequest.addRequestParam_("serviceName", serviceName);
			LOG.debug("txnAuthKey = {}, serviceName = {}", txnAuthKey, serviceName);
			// The approval record sits under the bare auth_req_id. This class only reads and
			// removes it.
			String authJsonString = Objects.toString(dataControllerRequest.getServicesManager().getResultCache()
					.retrieveFromCache(authReqId), null);

			LOG.debug("authJsonString is: {}", authJsonString);

			if (authJsonString != null) {
				JSONObject authJsonObj = new JSONObject(authJsonString);

				// A missing clientapprovalstatus gives "". That matches neither ACCEPT nor DENY
				// and falls into the last branch; both comparisons ignore case.
				String authStatus = authJsonObj.optString("clientapprovalstatus");
				LOG.debug("CIBA Transaction Auth Status = {}", String.valueOf(authStatus));

				if ("ACCEPT".equalsIgnoreCase(authStatus)) {
					// valueOf trusts the cached serviceName, which the first leg validated. A
					// cached entry with no serviceName gives "", and valueOf then throws.
					switch (TransactionTypeEnum.valueOf(serviceName)) {
					case ADD_NEW_EMAIL:
					case UPDATE_EMAIL_ADDRESS:
						// The user name is read again from the identity handler, this time guarded
						// against null, and defaults to "". It replaces any userName sent with
						// this call.
						userName = "";
						if (serviceManager.getIdentityHandler() != null
								&& serviceManager.getIdentityHandler().getUserAttributes() != null) {
							userName = Objects.toString(
									serviceManager.getIdentityHandler().getUserAttributes().get("UserName"), "");
						}
						dataControllerRequest.addRequestParam_("EmailIds", txnJson.optString("EmailIds", ""));
						dataControllerRequest.addRequestParam_("userName", userName);
						dataControllerRequest.addRequestParam_("modifiedByName",
								txnJson.optString("modifiedByName", ""));
						break;
					case ADD_NEW_PHONE_NUMBER:
					case UPDATE_PHONE_NUMBER:
						userName = "";
						if (serviceManager.getIdentityHandler() != null
								&& serviceManager.getIdentityHandler().getUserAttributes() != null) {
							userName = Objects.toString(
									serviceManager.getIdentityHandler().getUserAttributes().get("UserName"), "");
						}
						dataControllerRequest.addRequestParam_("phoneNumbers",
								txnJson.optString("phoneNumbers", ""));
						dataControllerRequest.addRequestParam_("userName", userName);
						dataControllerRequest.addRequestParam_("modifiedByName",
								txnJson.optString("modifiedByName", ""));
						break;
					case CHANGE_OLB_PASSWORD:
						dataControllerRequest.addRequestParam_("currentPassword", txnJson.optString("currentPassword", ""));
						dataControllerRequest.addRequestParam_("password", txnJson.optString("password", ""));
						break;
					// SUSPEND_USER and any other type restore nothing here. The cached userId is
					// not copied back.
					default:
						break;
					}

					// servicekey is set before the audit call, which receives this same request.
					dataControllerRequest.addRequestParam_("servicekey", authReqId);
					AuditEventUtil.auditEventTrigger(dataControllerRequest, dataControllerResponse, result,
							"SID_EVENT_SUCCESS", "verify");
					// Removing both entries makes each approval single-use. Sending the same
					// auth_req_id again then fails at the missing pending entry.
					serviceManager.getResultCache().removeFromCache(txnAuthKey);
					serviceManager.getResultCache().removeFromCache(authReqId);
					return true;
				} else if ("DENY".equalsIgnoreCase(authStatus)) {
					AuditEventUtil.auditEventTrigger(dataControllerRequest, dataControllerResponse, result,
							"SID_EVENT_FAILURE", "verify");
					serviceManager.getResultCache().removeFromCache(txnAuthKey);
					serviceManager.getResultCache().removeFromCache(authReqId);
					populateErrorResponse(result, authStatus, ErrorCodeEnum.PUSH_DEVICE_MANAGEMENT_DENIED);
				} else {
					result.addIntParam("httpStatusCode", HttpStatus.SC_BAD_REQUEST);
					result.addIntParam("opstatus", -1);
				}
			} else {
				// With no approval record yet, both entries are kept, so a later retry can still
				// succeed.
				result.addParam("errmsg", "Unable to perform the requested operataion. Please try again later.");
			}
		}
		
		// Every second-leg path except ACCEPT ends here.
		return false;
	}

	/**
	 * Reads the X-Kony-ReportingParams header, URL-decodes it as UTF-8 and parses it as JSON.
	 * Returns true only when "chnl" is exactly "desktop", case-sensitive. For example,
	 * "%7B%22chnl%22%3A%22desktop%22%7D" decodes to {"chnl":"desktop"} and gives true; a missing
	 * header or bad JSON gives false.
	 */
	private boolean isDesktopChannel(DataControllerRequest request) {
		String reportingParams;
		reportingParams = request.getHeader("X-Kony-ReportingParams");
		if (StringUtils.isNotBlank(reportingParams)) {
			try {
				JSONObject reportingParamsJson = new JSONObject(
						URLDecoder.decode(reportingParams, StandardCharsets.UTF_8.name()));
				LOG.debug("CIBA Transaction Channel", reportingParamsJson.optString("chnl"));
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
	 * Marks the result as HTTP 401 with the enum's message, echoes the raw approval status as
	 * ciba_status and sets opstatus -1.
	 */
	private void populateErrorResponse(Result result, String status, ErrorCodeEnum errEnum) {
		result.addHttpStatusCodeParam(HttpStatus.SC_UNAUTHORIZED);
		result.addStringParam("errmsg", errEnum.getMessage());
		result.addStringParam("ciba_status", status);
		result.addIntParam("opstatus", -1);
	}
}
