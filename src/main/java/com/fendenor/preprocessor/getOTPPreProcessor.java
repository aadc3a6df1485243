/*
 * Builds a one-time-password push request for sign-in approval. Errors reported on the request
 * attributes become result parameters with an HTTP status and stop the call. Otherwise the bearer
 * header is set, and the input map receives fixed enterprise and user ids, the expiry from
 * configuration, OTP controls, the SMS and approval texts, the actions and a new message id.
 */
package com.fendenor.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.util.EnvironmentConfigurationHandler;

import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class getOTPPreProcessor implements DataPreProcessor2 {
	
	private static final Logger LOG = LoggerFactory.getLogger(getOTPPreProcessor.class);

	@Override
	public boolean execute(HashMap hashMap, DataControllerRequest request,
			DataControllerResponse dataControllerResponse, Result result) throws Exception {

			
			String dbxErrorCode = request.getAttribute("errcode")==null?"":(String)request.getAttribute("errcode");
			String dbxErrMessage = request.getAttribute("errmsg")==null?"":(String)request.getAttribute("errmsg");
			String mfcode = (String)request.getAttribute("code");

			// Both the error code and the message must be non-blank to count as an error. The
			// status is 401 only when code is -14 or -4: code -4 gives 401, while code -1 or no
			// code at all gives 500.
			if(StringUtils.isNotBlank(dbxErrorCode) && StringUtils.isNotBlank(dbxErrMessage)) {
				result.addStringParam("errmsg", dbxErrMessage);
				result.addIntParam("backend_error_code", dbxErrorCode);
				result.addStringParam("backend_error_message", dbxErrMessage);
				if(StringUtils.isNotBlank(mfcode)&&(mfcode.equals("-14")||mfcode.equals("-4")))
					result.addIntParam("httpStatusCode", HttpStatus.SC_UNAUTHORIZED);
				else
					result.addIntParam("httpStatusCode", HttpStatus.SC_INTERNAL_SERVER_ERROR);
				return false;
				}	

		String access_token = request.getParameter("access_token");
		LOG.debug("Access token present while sending notification : " + StringUtils.isNotBlank(access_token));
		if (StringUtils.isNotBlank(access_token))
			request.addRequestParam_("Authorization", "Bearer " + access_token);

		String userId = "USER_ID_PLACEHOLDER";
		String expiryTime= EnvironmentConfigurationHandler.getValue("SCA_UNIKEN_PUSH_EXPIRY_IN_SECONDS", request);
		
			String enterpriseId = "ENTERPRISE_ID_PLACEHOLDER";
			hashMap.put("enterprise_id", enterpriseId);
			hashMap.put("user_id", userId);
			// A missing or non-numeric expiry setting throws NumberFormatException out of the
			// method.
			hashMap.put("expires_in", Integer.parseInt(expiryTime));
			hashMap.put("msg_type", "OTP");		
			// The same $$OTP$$ marker appears in this SMS text and in the approval message below.
			hashMap.put("sms_msg", "Your itp is $$OTP$$");
			hashMap.put("controls", "{\n" + 
					"            \"otp\" : {\n" + 
					"                \"attempts\" : \"3\",\n" + 
					"                \"hash_spec\" : \"sha256\"\n" + 
					"            }\n" + 
					"        }");
			hashMap.put("notification_msg",
					"{ \"message\" : \"Please approve the login request\", \"subject\" : \"Approve Request\" }");

			hashMap.put("msg", "[{\"lng\":\"English\",\"subject\":\"Approve SignIn\", " +
			"                \"message\":\"Please approve the sign in to Infinity Online Banking! Your OTP is $$OTP$$.\", " +
				"                \"label\":{ " +
				"                     \"Accept\":\"Accept\", " +
				"                    \"Deny\":\"Deny\" " +
				"                } " +
				"            } " +
				"        ]");


			hashMap.put("actions",
					"[        {            \"label\" : \"Accept\",            \"action\" : \"Accept\"        },        {            \"label\" : \"Deny\",            \"action\" : \"Deny\"        }    ]");
			// Unlike getNotificationPreProcessor, this message id goes only into the map, not into
			// the request parameters.
			String uuid = UUID.randomUUID().toString();
			hashMap.put("msg_id", uuid);

		return true;
	}

}
