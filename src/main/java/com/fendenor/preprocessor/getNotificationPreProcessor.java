/*
 * Prepares a push-approval request for a transaction before the backend call runs. It stops early
 * when the request carries an error or no payload, forwards the access token as a bearer header,
 * and reads the user name and first name from the identity handler. The service name picks a
 * transaction type. For transfers above a configured limit, it first asks an authenticator
 * endpoint whether the user has a biometric template and, if so, raises the approval level. It
 * writes the approval text into the input map. When both a token and a user are known, it also
 * adds the push fields and a fresh message id.
 */
package com.fendenor.preprocessor;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.util.AuditEventUtil;
import com.fendenor.sca.util.EnvironmentConfigurationHandler;
import com.fendenor.sca.util.ErrorCodeEnum;
import com.fendenor.sca.util.TransactionTypeEnum;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class getNotificationPreProcessor implements DataPreProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(getNotificationPreProcessor.class);

	@Override
	public boolean execute(HashMap hashMap, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse, Result result) throws Exception {

		// Any error passed in from an earlier step ends processing at once, before the token or
		// payload is looked at, and nothing is added to the result.
		String error = dataControllerRequest.getParameter("error");
		if (StringUtils.isNotEmpty(error)) {
			LOG.error("Cannot send notification : " + error);
			LOG.debug("Cannot send notification : " + error);
			return false;
		}

		// Access Token passed as a result parameters
		String access_token = result.getParamValueByName("access_token");
		// A token in the result takes precedence. Only when it is absent is the request parameter
		// used and written to the result cache under access_token, which pollingPreProcessor later
		// reads to authorise its polling calls.
		if (access_token == null) {
			// Not in the result. Let's check if we have the token in the
			// parameters.
			access_token = dataControllerRequest.getParameter("access_token");

			// If it has been just passed, we need to update the cache.
			dataControllerRequest.getServicesManager().getResultCache().insertIntoCache("access_token", access_token);
		}
		LOG.debug("Access token present while sending notification : " + StringUtils.isNotBlank(access_token));
		if (StringUtils.isNotBlank(access_token)) {
			dataControllerRequest.addRequestParam_("Authorization", "Bearer " + access_token);
		}

		String userId = "";
		// Failures while reading the identity handler are logged and swallowed, leaving userId
		// empty. An empty userId later keeps the push fields out of the map.
		try {
			if (dataControllerRequest.getServicesManager().getIdentityHandler() != null
					&& dataControllerRequest.getServicesManager().getIdentityHandler().getUserAttributes() != null) {
				userId = Objects.toString(
						dataControllerRequest.getServicesManager().getIdentityHandler().getUserAttributes().get("UserName"), "");
				
			}
		} catch (Exception ex) {
			LOG.error("Error while fetching user attributes from service manager");
		}

		String serviceName = dataControllerRequest.getParameter("serviceName");
		String serviceKey = dataControllerRequest.getParameter("serviceKey");

		String transactionPayload = dataControllerRequest.getParameter("payload");

		LOG.debug("CIBA Transaction Service Key == {}", serviceKey);
		LOG.debug("CIBA Transaction Payload == {}", transactionPayload);

		// A blank or missing payload ends the call with ERRORMSG in the result, so the JSON parse
		// below only ever sees non-blank text.
		if (org.apache.commons.lang3.StringUtils.isBlank(transactionPayload)) {
			transactionPayload = "{}";
			result.addStringParam("ERRORMSG", "not able to fetch the transaction payload");
			return false;
		}

		JSONObject transactionPayloadJSONObj = new JSONObject(transactionPayload);

		String firstName = "";
		String lastName = "";
		ServicesManager serviceManager = dataControllerRequest.getServicesManager();
		// The first name is only used in the greeting, and any failure here is ignored and leaves
		// it empty.
		try {
			if (serviceManager != null && serviceManager.getIdentityHandler() != null
					&& serviceManager.getIdentityHandler().getUserProfile() != null) {
				firstName = dataControllerRequest.getServicesManager().getIdentityHandler().getUserProfile().getFirstName();
			}
		} catch (Exception e) {
		}

		String creditAccount = "";
		String creditAmount = "";
		String currency = "";
		String reference = "";

		String cardAction = "";
		String cardReference = "";
		String reason = "";

		String chequeReference = "";
		String chequeAction = "";

		String requestId = "";
		String approveAction = "";

		String transId = "";
		String cancellationId = "";
		String bulkPaymentId = "";
		String msg = "";
		// This approval level is sent with both push actions. It stays 1 unless the breach-limit
		// check below finds a biometric authenticator, which raises it to 4.
		String authLevel = "1";
		String authenticatorsResult = "";

		// The audit event is raised before the service name is checked, so it is recorded even
		// when the switch below throws.
		AuditEventUtil.auditEventTrigger(dataControllerRequest, dataControllerResponse, result, "SID_EVENT_SUCCESS",
				"request");

		// valueOf needs the exact constant name. An unknown name throws IllegalArgumentException
		// and a null name throws NullPointerException, and neither is caught in this method.
		switch (TransactionTypeEnum.valueOf(serviceName)) {

			case TRANSFER_BETWEEN_OWN_ACCOUNT_CREATE:
			case TRANSFER_BETWEEN_OWN_ACCOUNT_UPDATE:
			case INTRA_BANK_FUND_TRANSFER_CREATE:
			case INTER_BANK_ACCOUNT_FUND_TRANSFER_CREATE:
			case INTRA_BANK_FUND_TRANSFER_UPDATE:
			case INTER_BANK_ACCOUNT_FUND_TRANSFER_UPDATE:
			case INTERNATIONAL_ACCOUNT_FUND_TRANSFER_CREATE:
			case INTERNATIONAL_ACCOUNT_FUND_TRANSFER_UPDATE:
				creditAccount = transactionPayloadJSONObj.optString("toAccountNumber", "");
				currency = transactionPayloadJSONObj.optString("transactionCurrency", "");
				creditAmount = transactionPayloadJSONObj.optString("amount", "");
				
				// Any exception in this block ends the call with AUTHENTICATOR_CHECK_FAILED
				// through the catch below. That includes a non-numeric amount, an empty or
				// unparsable HTTP body, and an authenticator without authType.
				try {
				String limit = EnvironmentConfigurationHandler.getValue("SCA_BREACH_LIMIT", dataControllerRequest);    
				  // The amount is only parsed when a limit is configured, so with no limit a blank
				  // amount passes through. Example: limit 1000 and amount 1500.50 compares 1500.5
				  // > 1000, so the authenticator check runs. An amount of exactly 1000 does not
				  // trigger it, since the test is strictly greater.
				  if(StringUtils.isNotBlank(limit) && Double.parseDouble(creditAmount)>Double.parseDouble(limit)){	
					// The user's authenticator list is fetched from the configured base URL
					// followed directly by the user name and /authenticators.
					String authenticatorUrl =EnvironmentConfigurationHandler.getValue("SCA_DM_URL", dataControllerRequest) + userId
							+ "/authenticators";
					LOG.debug("\n authenticatorUrl:" + authenticatorUrl);
					LOG.error("\n authenticatorUrl:" + authenticatorUrl);
					// Create an instance of HttpClient.
					CloseableHttpClient httpclient = HttpClientBuilder.create().build();
					// Create an instance of HttpGet.
					HttpGet get = new HttpGet(authenticatorUrl);
					get.setHeader("Authorization", "Bearer " + access_token);
					// Transport errors are recorded as error_message but not rethrown.
					// authenticatorsResult then stays empty, and parsing it below throws, which
					// reaches the outer catch.
					try {
						HttpResponse response = httpclient.execute(get);
						authenticatorsResult = EntityUtils.toString(response.getEntity());
					} catch (ClientProtocolException e1) {
						LOG.error(e1.getMessage());
						
						result.addParam(new Param("error_message",
								e1.getMessage()));
					} catch (IOException e1) {
						LOG.error(e1.getMessage());
						
						result.addParam(new Param("error_message",
								e1.getMessage()));
					}
					JSONObject obj=new JSONObject(authenticatorsResult);
					JSONArray authenticators = obj.getJSONArray("authenticators");
					boolean biometric=false;
					// One entry whose authType is exactly biometrictemplate is enough. The loop
					// keeps scanning but never clears the flag.
					for (int i =0; i < authenticators.length(); i++) {
					if(authenticators.getJSONObject(i).getString("authType").equals("biometrictemplate"))
						{
						biometric=true;
						}
					}
					// Without a biometric authenticator, the high-value transfer is refused with
					// BIOMETRIC_INVALID rather than sent at a lower level.
					if(!biometric){
						result.addParam("error_code", ErrorCodeEnum.BIOMETRIC_INVALID.getCode().toString());
						result.addParam(new Param("error_message",
								ErrorCodeEnum.BIOMETRIC_INVALID.getMessage()));
						return false;
						}
					
					LOG.debug("authenticatorsResult:" + authenticatorsResult);
					authLevel = "4";
					
					
				}}catch (Exception e) {
					LOG.error("Breach limit check failed", e);
					result.addParam("error_code", ErrorCodeEnum.AUTHENTICATOR_CHECK_FAILED.getCode().toString());
					result.addParam(new Param("error_message",
							ErrorCodeEnum.AUTHENTICATOR_CHECK_FAILED.getMessage()));
					return false;
					}
				
				// The greeting, account and amount are spliced into a JSON array string by
				// concatenation, with a fixed subject and Accept/Deny labels.
				msg = "Hi " + firstName + " Please approve the transaction request. \n"
						+ " Credit Account: " + creditAccount + "\nCredit Amount: " + creditAmount;
				hashMap.put("msg",
						"[{\"lng\":\"English\",\"subject\":\"Approve Payment\", "
								+ "               \"message\":\""
								+ msg
								+ "\", "
								+ "               \"label\":{ "
								+ "                    \"Accept\":\"Accept\", "
								+ "                   \"Deny\":\"Deny\" "
								+ "               } "
								+ "           } "
								+ "       ]");
								
				break;

			// Card requests show the payload's Action and accountId in the approval text under the
			// same fixed subject and labels.
			case CARD_MANAGEMENT_REPLACE_CARD:
			case CARD_MANAGEMENT_LOCK_CARD:
			case LOCK_CARD:
			case UNLOCK_CARD:
			case CARD_MANAGEMENT_ACTIVATE_CARD:
			case ACTIVATE_CARD:
			case CARD_MANAGEMENT_CHANGE_PIN:
			case CHANGE_PIN_CREDIT:
			case CHANGE_PIN_DEBIT:
			case CARD_MANAGEMENT_CANCEL_CARD:
				cardAction = transactionPayloadJSONObj.optString("Action", "");
				cardReference = transactionPayloadJSONObj.optString("accountId", "");
				reason = transactionPayloadJSONObj.optString("Reason", "");
				msg = "Hi " + firstName + " Please approve the request." +
				 "Card Action: " + cardAction+ "Card Reference " + cardReference; 
				hashMap.put("msg",
						"[{\"lng\":\"English\",\"subject\":\"Approve Payment\", "
						+ "               \"message\":\""+ msg + "\", "
						+ "               \"label\":{ "
						+ "                    \"Accept\":\"Accept\", "
						+ "                   \"Deny\":\"Deny\" "
						+ "               } "
						+ "           } "
						+ "       ]");
				break;
			// A new cheque book request needs nothing from the payload, so its action label is
			// fixed.
			case CREATE_CHEQUE_BOOK_REQUEST:
				chequeAction = "New Request";
				msg = "Hi " + firstName + " Cheque Action: " + chequeAction;
				hashMap.put("msg",
						"[{\"lng\":\"English\",\"subject\":\"Approve Payment\", "
						+ "               \"message\":\""	+ msg	+ "\", "
						+ "               \"label\":{ "
						+ "                    \"Accept\":\"Accept\", "
						+ "                   \"Deny\":\"Deny\" "
						+ "               } "
						+ "           } "
						+ "       ]");
				break;
			// There is no break here. chequeAction starts blank, so a cancel sets Cancel Request
			// and the blank check in the next case keeps it. A direct approve sets Approve Request
			// instead, and both then share the reference and message code.
			case CANCEL_CHEQUE_BOOK:
				if (StringUtils.isBlank(chequeAction))
					chequeAction = "Cancel Request";
			case APPROVE_CHEQUE_BOOK:
				if (StringUtils.isBlank(chequeAction))
					chequeAction = "Approve Request";

				chequeReference = transactionPayloadJSONObj.optString("chequeIssueId", "");
				msg = "Hi " + firstName + " \n" + "Cheque Action: " + chequeAction + " \n"
						+ "Cheque Reference " + chequeReference;
				hashMap.put("msg",
						"[{\"lng\":\"English\",\"subject\":\"Approve Payment\", "
						+ "               \"message\":\""	+ msg + "\", "
						+ "               \"label\":{ "
						+ "                    \"Accept\":\"Accept\", "
						+ "                   \"Deny\":\"Deny\" "
						+ "               } " + "           } "
						+ "       ]");
				break;
				// From here on, the cases only read an identifier or action from the payload into
				// locals and put no msg entry into the map. Only the shared push fields below are
				// added for them.
				case DIRECT_DEBIT_DELETE: cancellationId = transactionPayloadJSONObj.optString("directDebitId", ""); break;
				case DIRECT_DEBIT_SKIP_NEXT_OCCURANCE: cancellationId = transactionPayloadJSONObj.optString("Id",
						""); break;
	
			case BULK_PAYMENT_REQUEST_CANCEL:
				cancellationId = transactionPayloadJSONObj.optString("recordId", "");
				break;
	
			case BULK_PAYMENT_REQUEST_SUBMIT:
				bulkPaymentId = transactionPayloadJSONObj.optString("recordId", "");
				break;
	
			case BULK_PAYMENT_REQUEST_APPROVE:
			case APPROVAL:
				requestId = transactionPayloadJSONObj.optString("requestId", "");
				approveAction = "Approve Request";
				break;
			case REJECT:
			case BULK_PAYMENT_REQUEST_REJECT:
				requestId = transactionPayloadJSONObj.optString("requestId", "");
				approveAction = "Cancel Request";
				break;	
			case TRANSFER_BETWEEN_OWN_ACCOUNT_DELETE:
				cancellationId = transactionPayloadJSONObj.optString("transactionId", "");
				break;
			case INTRA_BANK_FUND_TRANSFER_DELETE:
			case INTER_BANK_ACCOUNT_FUND_TRANSFER_DELETE:
				cancellationId = transactionPayloadJSONObj.optString("transactionId", "");
				break;
			case INTERNATIONAL_ACCOUNT_FUND_TRANSFER_DELETE:
				cancellationId = transactionPayloadJSONObj.optString("transactionId", "");
				break;
			default:
				break;
			}
		// Push fields are added only when both a token and a user name were found. Otherwise the
		// method still returns true, with only the msg the switch may have set.
		if (org.apache.commons.lang3.StringUtils.isNotBlank(access_token)
				&& org.apache.commons.lang3.StringUtils.isNotBlank(userId)) {
			// Enterprise id
			String enterpriseId = EnvironmentConfigurationHandler.getValue("UNIKEN_ENTERPRISE_ID",
					dataControllerRequest);
			String expiryTime = EnvironmentConfigurationHandler.getValue("SCA_UNIKEN_PUSH_EXPIRY_IN_SECONDS",
					dataControllerRequest);

			hashMap.put("enterprise_id", enterpriseId);
			hashMap.put("user_id", userId);
			// expires_in must be an integer, so a missing or non-numeric
			// SCA_UNIKEN_PUSH_EXPIRY_IN_SECONDS value throws NumberFormatException out of this
			// method.
			hashMap.put("expires_in", Integer.parseInt(expiryTime));
			hashMap.put("notification_msg",
					"{ \"message\" : \"Please approve the request\", \"subject\" : \"Approve Request\" }");
			// Both actions carry the same authLevel, so the level raised by the biometric check
			// applies to approving and denying alike.
			hashMap.put("actions",
					"[        {            \"label\" : \"Accept\",            \"action\" : \"Approve\",            \"authlevel\" : \""+authLevel+"\"        },        {            \"label\" : \"Deny\",            \"action\" : \"Disapprove\",            \"authlevel\" : \""+authLevel+"\"        }    ]");
			// A fresh id per call goes both into the map and into the request parameters, so later
			// steps of the same request can read it.
			String uuid = UUID.randomUUID().toString();
			hashMap.put("msg_id", uuid);
			dataControllerRequest.addRequestParam_("msg_id", uuid);
		}

		return true;
	}

}
