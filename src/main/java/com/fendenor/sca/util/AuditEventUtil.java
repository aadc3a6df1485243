/*
 * Records audit events for multi-factor checks of banking operations, off the request thread.
 * auditEventTrigger submits auditEventTriggerThread to a shared executor. That method reads the
 * service name and payload from the request and the customer id from the authorization token; for
 * a transfer in the verify state it fetches the payload from the SCA integration service by
 * service key instead. The two payload checks then mark a transfer as recurring, scheduled or
 * one-time, a switch over TransactionTypeEnum picks the event type and sub-type, and
 * createAuditEvent dispatches the event with the MFA state and session token. Failures inside the
 * task are logged and not rethrown.
 */
package com.fendenor.sca.util;

import com.google.gson.JsonObject;
import com.kony.objectserviceutils.EventsDispatcher;
import com.kony.utils.TokenUtils;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.dbx.product.utils.ThreadExecutor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditEventUtil {

    private static final Logger LOG = LoggerFactory.getLogger(AuditEventUtil.class);
    /**
     * Sent as the producer argument of each dispatched event.
     */
    private static final String PRODUCER = "";
    /**
     * Sent as the application id argument of each dispatched event; it holds null.
     */
    private static final String APP_ID = null;

    /**
     * Parses the given authorization header value with TokenUtils on each call and returns the
     * named claim; auditEventTriggerThread uses it to read the customer id from the _prov_userid
     * claim.
     */
    private static String getParamFromIToken(String authkey, String tokenName) {
        return new TokenUtils(authkey).getValue(tokenName);
    }

    /**
     * Returns as soon as the task is handed to the executor, so callers never see whether an event
     * was sent. The task reads the request, response and result objects, possibly after this
     * method returns. An InterruptedException from the executor call is logged and not rethrown.
     */
    public static void auditEventTrigger(DataControllerRequest request, DataControllerResponse response, Result result, String STATUS_ID, String mfaState) {

        try {
            ThreadExecutor.getExecutor().execute(() -> auditEventTriggerThread(request, response, result, STATUS_ID, mfaState));
        }catch (InterruptedException e) {
            LOG.error("Exception occurred while calling alerts engine",e);
        }  
    }

    /**
     * Returns false only when serviceName is empty. Every other path returns true, including an
     * unknown service name, an unmapped one or any exception, so the result says nothing about
     * whether an event was dispatched.
     */
    public static boolean auditEventTriggerThread(DataControllerRequest request, DataControllerResponse response, Result result, String STATUS_ID, String mfaState) {
        LOG.error("======= inside auditEventTrigger ");

        try {
            String EVENT_TYPE = "";
            String EVENT_SUB_TYPE = "";
            String serviceName = request.getParameter("serviceName");
            if (StringUtils.isEmpty(serviceName)) {
                LOG.error(" serviceName is empty");
                return false;
            }
            LOG.error(" serviceName === {}", serviceName);
            // The customer id comes from the token claim, not from a request parameter; it keys
            // the payload lookup, and an empty value makes createAuditEvent skip the event.
            String customerId = getParamFromIToken(request.getHeader("X-Kony-Authorization"), "_prov_userid");
            String payloadStr = request.getParameter("payload");
            boolean isRecurringTransaction = false;
            boolean isScheduledTransaction = false;
            
            // Only a verify step for a service whose name contains "transfer", in any case,
            // replaces the request payload. Example: mfaState "verify" with
            // INTRA_BANK_FUND_TRANSFER_CREATE fetches by serviceKey, while the same service with
            // any other mfaState keeps the request's payload parameter.
            if("verify".equals(mfaState) && serviceName.toLowerCase().contains("transfer")) {
            	String serviceKey = request.getParameter("serviceKey");
            	LOG.error(" serviceKey === {}", serviceKey);

            	payloadStr = getPayloadStrFromScaServiceKey(serviceKey, customerId, request, response);
            }
            
            // With no payload both flags stay false, so every transfer case falls to its one-time
            // sub-type. A payload that is not valid JSON throws inside the checks and reaches the
            // outer catch, so no event is sent.
            if (!StringUtils.isEmpty(payloadStr)) {


            	isRecurringTransaction = checkingIsRecurringTransaction(payloadStr);
            	isScheduledTransaction = checkingIsScheduledTransaction(payloadStr);
            }
            LOG.error("isRecurringTransaction == {} , isScheduledTransaction =={} , customerId == {} ", isRecurringTransaction, isScheduledTransaction, customerId);

            // valueOf is case-sensitive and throws IllegalArgumentException for a name outside
            // TransactionTypeEnum; the outer catch logs it and no event is sent. Example:
            // "lock_card" fails, while "LOCK_CARD" maps to CARD_MANAGEMENT.
            switch (TransactionTypeEnum.valueOf(serviceName)) {

            case TRANSFER_BETWEEN_OWN_ACCOUNT_CREATE:

                // Recurring is tested before scheduled, but the two payload checks cannot both be
                // true: one needs frequencyType Once and the other rejects it. The order therefore
                // does not change the result.
                if (isRecurringTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "RECURRING_OWN_ACCOUNT_TRANSFER_MFA";
                }else if (isScheduledTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "SCHEDULED_OWN_ACCOUNT_TRANSFER_MFA";
                }else {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "ONETIME_OWN_ACCOUNT_TRANSFER_MFA";
                }
                break;

            case TRANSFER_BETWEEN_OWN_ACCOUNT_UPDATE:

                if (isRecurringTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "UPDATE_RECURRING_OWN_ACCOUNT_TRANSFER_MFA";
                } else if (isScheduledTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "UPDATE_SCHEDULED_OWN_ACCOUNT_TRANSFER_MFA";
                } else {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "UPDATE_ONETIME_OWN_ACCOUNT_TRANSFER_MFA";
                }
                break;
            case INTRA_BANK_FUND_TRANSFER_CREATE:

                if (isRecurringTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "RECURRING_SAMEBANK_OTHER_ACCOUNT_TRANSFER_MFA";
                } else if (isScheduledTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "SCHEDULED_SAMEBANK_OTHER_ACCOUNT_TRANSFER_MFA";
                } else {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "ONETIME_SAMEBANK_OTHER_ACCOUNT_TRANSFER_MFA";
                }
                break;
            case INTER_BANK_ACCOUNT_FUND_TRANSFER_CREATE:

                if (isRecurringTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "RECURRING_OTHER_BANK_TRANSFER_MFA";
                } else if (isScheduledTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "SCHEDULED_OTHER_BANK_TRANSFER_MFA";
                } else {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "ONETIME_OTHER_BANK_TRANSFER_MFA";
                }
                break;
            case INTRA_BANK_FUND_TRANSFER_UPDATE:

                if (isRecurringTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "UPDATE_RECURRING_SAMEBANK_OTHER_ACCOUNT_TRANSFER_MFA";
                } else if (isScheduledTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "UPDATE_SCHEDULED_SAMEBANK_OTHER_ACCOUNT_TRANSFER_MFA";
                } else {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "UPDATE_ONETIME_SAMEBANK_OTHER_ACCOUNT_TRANSFER_MFA";
                }
                break;
            case INTER_BANK_ACCOUNT_FUND_TRANSFER_UPDATE:

                if (isRecurringTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "UPDATE_RECURRING_OTHER_BANK_TRANSFER_MFA";
                } else if (isScheduledTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "UPDATE_SCHEDULED_OTHER_BANK_TRANSFER_MFA";
                } else {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "UPDATE_ONETIME_OTHER_BANK_TRANSFER_MFA";
                }
                break;
            case INTERNATIONAL_ACCOUNT_FUND_TRANSFER_CREATE:

                if (isRecurringTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "RECURRING_INTERNATIONAL_BANK_TRANSFER_MFA";
                } else if (isScheduledTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "SCHEDULED_INTERNATIONAL_BANK_TRANSFER_MFA";
                } else {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "ONETIME_INTERNATIONAL_BANK_TRANSFER_MFA";
                }
                break;
            case INTERNATIONAL_ACCOUNT_FUND_TRANSFER_UPDATE:

                if (isRecurringTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "UPDATE_RECURRING_INTERNATIONAL_BANK_TRANSFER_MFA";
                } else if (isScheduledTransaction) {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "UPDATE_SCHEDULED_INTERNATIONAL_BANK_TRANSFER_MFA";
                } else {
                    EVENT_TYPE = "MAKE_TRANSFER";
                    EVENT_SUB_TYPE = "UPDATE_ONETIME_INTERNATIONAL_BANK_TRANSFER_MFA";
                }
                break;
            // Lock and unlock services share one sub-type, so the event alone does not tell them
            // apart.
            case CARD_MANAGEMENT_LOCK_CARD:
            case LOCK_CARD:
                EVENT_TYPE = "CARD_MANAGEMENT";
                EVENT_SUB_TYPE = "LOCK/UNLOCK_CARD_MFA";
                break;
            case UNLOCK_CARD:
                EVENT_TYPE = "CARD_MANAGEMENT";
                EVENT_SUB_TYPE = "LOCK/UNLOCK_CARD_MFA";
                break;
            case CARD_MANAGEMENT_ACTIVATE_CARD:
            case ACTIVATE_CARD:
                EVENT_TYPE = "CARD_MANAGEMENT";
                EVENT_SUB_TYPE = "NEW_CARD_ACTIVATION_MFA";
                break;
            case CARD_MANAGEMENT_CHANGE_PIN:
            case CHANGE_PIN_CREDIT:
                EVENT_TYPE = "CARD_MANAGEMENT";
                EVENT_SUB_TYPE = "CHANGE_CARD_PIN_MFA";
                break;
            case CHANGE_PIN_DEBIT:
                EVENT_TYPE = "CARD_MANAGEMENT";
                EVENT_SUB_TYPE = "CHANGE_CARD_PIN_MFA";
                break;
            case CREATE_CHEQUE_BOOK_REQUEST:
                EVENT_TYPE = "CHECKBOOK_MANAGEMENT";
                EVENT_SUB_TYPE = "CREATE_CHECKBOOK_MFA";
                break;
            case CANCEL_CHEQUE_BOOK:
                EVENT_TYPE = "CHECKBOOK_MANAGEMENT";
                EVENT_SUB_TYPE = "CANCEL_CHECKBOOK_MFA";
                break;
            case APPROVE_CHEQUE_BOOK:
                EVENT_TYPE = "CHECKBOOK_MANAGEMENT";
                EVENT_SUB_TYPE = "APPROVE_CHECKBOOK_MFA";
                break;
            case REVOKE_DEVICE:
                EVENT_TYPE = "DEVICE_MANAGEMENT";
                EVENT_SUB_TYPE = "REVOKE_DEVICE_MFA";
                break;
            case UNSUSPEND_DEVICE:
                EVENT_TYPE = "DEVICE_MANAGEMENT";
                EVENT_SUB_TYPE = "UNSUSPEND_DEVICE_MFA";
                break;
            case SUSPEND_DEVICE:
                EVENT_TYPE = "DEVICE_MANAGEMENT";
                EVENT_SUB_TYPE = "SUSPEND_DEVICE_MFA";
                break;
            case REGISTER_NEW_DEVICE:
                EVENT_TYPE = "DEVICE_MANAGEMENT";
                EVENT_SUB_TYPE = "NEW_DEVICE_REGISTER_REQUEST_MFA";
                break;
            case ADD_NEW_EMAIL:
            case UPDATE_EMAIL_ADDRESS:
                LOG.error("inside switch case EMAIL_CHANGE_MFA ");
                EVENT_TYPE = "PROFILE_UPDATE";
                EVENT_SUB_TYPE = "EMAIL_CHANGE_MFA";
                break;
            case ADD_NEW_PHONE_NUMBER:
            case UPDATE_PHONE_NUMBER:
                EVENT_TYPE = "PROFILE_UPDATE";
                EVENT_SUB_TYPE = "PHONE_CHANGE_MFA";
                break;
            case CHANGE_OLB_PASSWORD:
                EVENT_TYPE = "CREDENTIAL_CHANGE";
                EVENT_SUB_TYPE = "PASSWORD_UPDATE_MFA";
                break;
            // Enum values without a case here leave EVENT_TYPE empty, and createAuditEvent then
            // returns without dispatching.
            default:
                break;
            }

            LOG.error("STATUS_ID == {} ", STATUS_ID);
            LOG.error("EVENT_TYPE == {} ", EVENT_TYPE);
            LOG.error("EVENT_SUB_TYPE == {} ", EVENT_SUB_TYPE);
            // STATUS_ID and mfaState are passed on from the caller unchanged and are not checked
            // here.
            createAuditEvent(EVENT_TYPE,EVENT_SUB_TYPE, request, response, result, customerId, STATUS_ID, mfaState);

        } catch (Exception e) {
            LOG.error("Exception :: "+e);
        }

        return true;
    }

    /**
     * Calls the getPayload operation of SCAIntegrationService with serviceKey and userId and no
     * headers, and returns its payload parameter. Any exception is logged and null is returned.
     * The caller treats null as no payload, so the transfer is classified as one-time.
     */
    private static String getPayloadStrFromScaServiceKey(String serviceKey, String userId, DataControllerRequest request, DataControllerResponse response) {


        LOG.error("inside getPayloadStrFromScaServiceKey");
        Map<String, Object> requestParameters = new HashMap<>();
        requestParameters.put("serviceKey", serviceKey);
        requestParameters.put("userId", userId);

        Map<String, Object> requestHeaders = new HashMap<>();
        try {
            Result payloadResult = FabricServiceExecutor.invokeService("SCAIntegrationService", "getPayload", requestParameters, requestHeaders, null, false);
            return payloadResult.getParamValueByName("payload");

        } catch (Exception  e1) {
            LOG.error("Exception occurred while calling alerts engine",e1);
        }
        return null;
    }

    /**
     * True for a repeating schedule. Example: isScheduled "1", frequencyType "Monthly" and an end
     * date set. An absent frequencyType or frequencyEndDate counts as empty.
     */
    private static boolean checkingIsRecurringTransaction(String payloadStr) {

        // new JSONObject throws JSONException for text that is not a JSON object; nothing in this
        // method catches it.
        JSONObject obj = new JSONObject(payloadStr);
        
        // Without an isScheduled key the payload is never recurring, whatever its frequency fields
        // hold.
        if(!obj.has("isScheduled")) {
        	return false;
        }

        String isScheduledPram = obj.getString("isScheduled");
        String frequencyType = obj.optString("frequencyType");
        String frequencyEndDate = obj.optString("frequencyEndDate");

        if (!StringUtils.isEmpty(isScheduledPram) && !StringUtils.isEmpty(frequencyType)) {

            // Only the exact string "1" counts as scheduled; "true" or " 1" do not.
            boolean isScheduled = isScheduledPram.equals("1");
            LOG.error("isScheduled == {} , frequencyType =={} , frequencyEndDate == {} ", isScheduled, frequencyType, frequencyEndDate);

            // Examples: isScheduled "1", frequencyType "Once" and an end date set give false.
            // isScheduled "0", frequencyType "Weekly" and an end date set give false. isScheduled
            // "1", frequencyType "Weekly" and no end date also give false; the scheduled check
            // rejects that case too, so it is handled as one-time.
            return (!frequencyType.equalsIgnoreCase("Once") && isScheduled && !StringUtils.isEmpty(frequencyEndDate));
        }

        return false;
    }


    /**
     * True for a single future run: isScheduled "1", frequencyType Once, and an empty end date. It
     * reads the same keys as the recurring check.
     */
    private static boolean checkingIsScheduledTransaction(String payloadStr) {

        JSONObject obj = new JSONObject(payloadStr);
        
        if(!obj.has("isScheduled")) {
        	return false;
        }

        String isScheduledPram = obj.getString("isScheduled");
        String frequencyType = obj.optString("frequencyType");
        String frequencyEndDate = obj.optString("frequencyEndDate");

        if (!StringUtils.isEmpty(isScheduledPram) && !StringUtils.isEmpty(frequencyType)) {

            boolean isScheduled = isScheduledPram.equals("1");
            LOG.error("isScheduled == {} , frequencyType =={} , frequencyEndDate == {} ", isScheduled, frequencyType, frequencyEndDate);

            // Example: isScheduled "1", frequencyType "ONCE" and no frequencyEndDate give true.
            // The same with an end date set gives false here and in the recurring check, so the
            // transfer is treated as one-time.
            return (frequencyType.equalsIgnoreCase("Once") && isScheduled && StringUtils.isEmpty(frequencyEndDate));
        }

        return false;
    }


    /**
     * Sends nothing when EVENT_TYPE or customerId is empty. Otherwise it builds a JSON body
     * holding the MFA state and the session token and hands it to EventsDispatcher with the status
     * id and customer id. Any exception is logged and not rethrown.
     */
    public static void createAuditEvent(String EVENT_TYPE, String EVENT_SUB_TYPE, DataControllerRequest request, DataControllerResponse response, Result result, String customerId, String STATUS_ID, String mfaState) {
        try {
            LOG.error("EVENT_TYPE: {}, customerId: {}", EVENT_TYPE, customerId);
            if (StringUtils.isEmpty(EVENT_TYPE) || StringUtils.isEmpty(customerId)) {
                return;
            }
            JsonObject obj = new JsonObject();
            obj.addProperty("mfastate", mfaState);
            // The session token is read from the identity handler's security attributes; a value
            // that is not a String throws ClassCastException, which the catch below logs.
            String sessToken = (String) request.getServicesManager().getIdentityHandler().getSecurityAttributes().get("session_token");
            // Only whether a token was found is logged, not the token itself.
            LOG.error("sessToken retrieved:: {}", sessToken != null);
            obj.addProperty("sessionId", sessToken);
            EventsDispatcher.dispatch(request, response, EVENT_TYPE, EVENT_SUB_TYPE , PRODUCER, STATUS_ID, "", customerId, APP_ID, obj);
        } catch (Exception e) {
            LOG.error("Exception occurred while calling alerts engine",e);
        }
    }

}
