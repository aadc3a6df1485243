/*
 * Prepares an approval push for a non-transaction account change. After rejecting a request that
 * carries an error, it resolves the user id and fetches its own access token through another
 * service. It sets that token as the Bearer header and stores it in the result cache. It then
 * builds an English Accept/Deny message whose text depends on serviceName. When both the user id
 * and the token are present, it also adds the enterprise id, expiry, notification text, actions
 * and a fresh msg_id, and the msg_id is added to the request as well.
 */
package com.fendenor.preprocessor;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.util.EnvironmentConfigurationHandler;
import com.fendenor.sca.util.FabricServiceExecutor;
import com.fendenor.sca.util.TransactionTypeEnum;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class getNotificationNonTransactionPreProcessor implements DataPreProcessor2 {
    private static final Logger LOG = LoggerFactory.getLogger(getNotificationNonTransactionPreProcessor.class);

    @Override
    public boolean execute(HashMap map, DataControllerRequest dataControllerRequest, DataControllerResponse dataControllerResponse, Result result) throws Exception {

        String error = dataControllerRequest.getParameter("error");

        // Unlike the other preprocessors, an error here is only logged, and nothing is written to
        // the result.
        if (StringUtils.isNotEmpty(error)) {
            LOG.error("Cannot send notification : " + error);
            LOG.debug("Cannot send notification : " + error);
            return false;
        }

        String userId = dataControllerRequest.getParameter("userId");
        // A blank userId falls back to the identity's UserName attribute and may still be null
        // afterwards.
        if (StringUtils.isBlank(userId)) {
            userId = Objects.toString(dataControllerRequest.getServicesManager().getIdentityHandler().getUserAttributes().get("UserName"), null);
            LOG.debug("UserName in deviceMgmtOrchPreProcessor " + userId);
        }

        // The token does not come from the request; it is fetched by invoking the fetchAccessToken
        // operation of a separate service with no inputs.
        Result fetchAccessToken = FabricServiceExecutor.invokeService("UnikenClientCredentials", "fetchAccessToken" , null, null, null, false);
        String access_token =  fetchAccessToken.getParamValueByName("access_token");

        if(StringUtils.isNotBlank(access_token)){
            LOG.debug("Authorization Header is set");
            dataControllerRequest.addRequestParam_("Authorization", "Bearer " + access_token);
        }else {
            return false;
        }
        // The token is stored in the services manager's result cache under the key access_token.
        dataControllerRequest.getServicesManager().getResultCache().insertIntoCache("access_token", access_token);

        dataControllerRequest.getServicesManager().getResultCache().insertIntoCache("access_token", access_token);
        // serviceName must exactly match a TransactionTypeEnum constant name: valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException when the name is
        // absent.
        String serviceName = dataControllerRequest.getParameter("serviceName");
        String firstName="";
        ServicesManager serviceManager = dataControllerRequest.getServicesManager();
        // Any failure while reading the profile leaves firstName as an empty string, so the
        // greeting reads Hi followed directly by the action.
        try{
            if(serviceManager !=null && serviceManager.getIdentityHandler()!=null && serviceManager.getIdentityHandler().getUserProfile()!=null) {
                firstName = dataControllerRequest.getServicesManager().getIdentityHandler().getUserProfile().getFirstName();
            }
        } catch(Exception ex) {
            LOG.error("Error while fetching firstName from service manager");
        }
        String deviceName = "";
        String msg = "";
        // The same authentication level, 1, is written into both the Accept and the Deny actions
        // below.
        String authLevel = "1";
        switch (TransactionTypeEnum.valueOf(serviceName)) {
            case REVOKE_DEVICE:
            case SUSPEND_DEVICE:
            case UNSUSPEND_DEVICE:
                deviceName = dataControllerRequest.getParameter("deviceName");
                // For firstName Ann, serviceName SUSPEND_DEVICE and deviceName Phone1, the text is
                // Hi Ann Device Action: SUSPEND_DEVICE for device Phone1.
                msg = "Hi " + firstName + " Device Action: " + serviceName + " for device " + deviceName;
                // msg is a JSON array holding one English entry with the subject Approve Request,
                // the text in its message field, and Accept and Deny labels; the text is placed
                // between the quotes as it is.
                map.put("msg","[" +
                        "{" +
                        "\"lng\":\"English\"," +
                        "\"subject\":\"Approve Request\"," +
                        "                \"message\":\""+ msg +"\"," +
                        "                \"label\":{" +
                        "                     \"Accept\":\"Accept\"," +
                        "                    \"Deny\":\"Deny\"" +
                        "                }" +
                        "            }" +
                        "        ]");
                break;
            case REGISTER_NEW_DEVICE:
                msg = "Hi " + firstName + " Device Action: " + serviceName;
                map.put("msg","[" +
                        "{" +
                        "\"lng\":\"English\"," +
                        "\"subject\":\"Approve Request\"," +
                        "                \"message\":\""+ msg +"\"," +
                        "                \"label\":{" +
                        "                     \"Accept\":\"Accept\"," +
                        "                    \"Deny\":\"Deny\"" +
                        "                }" +
                        "            }" +
                        "        ]");
                break;

            case ADD_NEW_PHONE_NUMBER:
            case UPDATE_PHONE_NUMBER:
                String newPhoneNumber = dataControllerRequest.getParameter("phoneNumber");
                String phoneCountryCode = dataControllerRequest.getParameter("phoneCountryCode");
                // Phone and email greetings use the user id rather than the first name; for userId
                // u1, country code +44 and number 7700900, the text ends with Phone: +447700900.
                msg = "Hi " + userId + " Action: " + serviceName + " Phone: " + phoneCountryCode + newPhoneNumber;
                map.put("msg","[" +
                        "{" +
                        "\"lng\":\"English\"," +
                        "\"subject\":\"Approve Request\"," +
                        "                \"message\":\""+ msg +"\"," +
                        "                \"label\":{" +
                        "                     \"Accept\":\"Accept\"," +
                        "                    \"Deny\":\"Deny\"" +
                        "                }" +
                        "            }" +
                        "        ]");
                break;

            case ADD_NEW_EMAIL:
            case UPDATE_EMAIL_ADDRESS:
                String email = dataControllerRequest.getParameter("emailAddress");
                // An absent emailAddress appears as the text null in the message.
                msg = "Hi " + userId + " Action: " + serviceName + " Email: " + email;
                map.put("msg","[" +
                        "{" +
                        "\"lng\":\"English\"," +
                        "\"subject\":\"Approve Request\"," +
                        "                \"message\":\""+ msg +"\"," +
                        "                \"label\":{" +
                        "                     \"Accept\":\"Accept\"," +
                        "                    \"Deny\":\"Deny\"" +
                        "                }" +
                        "            }" +
                        "        ]");
                break;
            // Other enum constants put no msg into the map but still go on to the push fields.
            default:
                break;
        }

        // access_token is always non-blank by this point, so only a blank userId skips these
        // fields.
        if (StringUtils.isNotBlank(userId) && StringUtils.isNotBlank(access_token)) {
            String enterpriseId = EnvironmentConfigurationHandler.getValue("UNIKEN_ENTERPRISE_ID", dataControllerRequest);
            String expiryTime = EnvironmentConfigurationHandler.getValue("SCA_UNIKEN_PUSH_EXPIRY_IN_SECONDS", dataControllerRequest);
            map.put("enterprise_id", enterpriseId);
            map.put("user_id", userId);
            // The expiry setting must be a plain integer number of seconds; anything else makes
            // parseInt throw NumberFormatException.
            map.put("expires_in", Integer.parseInt(expiryTime));
            map.put("notification_msg", "{ \"message\" : \"Please approve the non Transaction request\", \"subject\" : \"Approve Request\" }");
            map.put("actions", "[" +
                    "        {" +
                    "            \"label\" : \"Accept\"," +
                    "            \"action\" : \"Accept\"," +
                    "            \"authlevel\" : \""+ authLevel +"\"" +
                    "        }," +
                    "        {" +
                    "            \"label\" : \"Deny\"," +
                    "            \"action\" : \"Deny\"," +
                    "            \"authlevel\" : \""+ authLevel +"\"" +
                    "        }" +
                    "    ]");
            // One random UUID is put into both the input map and the request, so both carry the
            // same push id.
            String uuid = UUID.randomUUID().toString();
            map.put("msg_id", uuid);
            dataControllerRequest.addRequestParam_("msg_id", uuid);
        }

        // True is returned even when the push fields were skipped because userId stayed blank.
        return true;
    }

}
