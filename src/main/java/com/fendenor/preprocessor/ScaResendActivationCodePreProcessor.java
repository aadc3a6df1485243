/*
 * Prepares a resend-activation-code request by turning the caller's userName into an internal
 * user_id and attaching a backend claims token. It first looks up the customer's identity
 * attributes for that userName. It then logs in to the API login service with an app key, secret
 * and shared secret taken from environment configuration. If a claims token comes back, it
 * rewrites userName to the user_id. The request is stopped only when no userName is supplied.
 */
package com.fendenor.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.util.EnvironmentConfigurationHandler;
import com.fendenor.sca.util.FabricServiceExecutor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaResendActivationCodePreProcessor implements DataPreProcessor2 {
	private static final Logger LOG = LoggerFactory.getLogger(ScaResendActivationCodePreProcessor.class);

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		String userName = request.getParameter("userName");
		if (StringUtils.isNotEmpty(userName)) {
			LOG.debug("User Name = {}", userName);

			/* fetch customer attributes and fetch user_id for the respective userName */

			Map<String, Object> custIdentityAttrrequestMap = new HashMap<>();
			custIdentityAttrrequestMap.put("userName", userName);
			// Called with no headers. The lookup returns a user_attributes record whose user_id is
			// read below.
			Result custAttributes = FabricServiceExecutor.invokeService("dbpProductServices",
					"getCustomerIdentityAttributes", custIdentityAttrrequestMap, null, request, false);

			LOG.info("Customer attributes: {}",custAttributes);
			// With no user_attributes record, userId stays "". If a token is obtained, that ""
			// still replaces userName.
			Record userAttrs = custAttributes.getRecordById("user_attributes");
			
			String userId = "";
			if(userAttrs != null) {
				userId = userAttrs.getParamValueByName("user_id");
			}
			
			LOG.debug("User Id is: {}",userId);
			/* DBP API login */

			Map<String, Object> headerMap = new HashMap<>();
			// All three values are read from environment configuration on each request and sent
			// only as headers of the login call.
			String dbpAppKey = EnvironmentConfigurationHandler.getValue("DBP_CORE_APPKEY", request);
			String dbpAppSecret = EnvironmentConfigurationHandler.getValue("DBP_CORE_SECRET", request);
			String dbpSharedSecret = EnvironmentConfigurationHandler.getValue("AC_DBP_SHARED_SECRET", request);
			LOG.debug("dbpAppkey: {}",dbpAppKey);
			headerMap.put("X-Kony-App-Key", dbpAppKey);
			headerMap.put("X-Kony-App-Secret", dbpAppSecret);
			headerMap.put("x-kony-dbp-api-access-token", dbpSharedSecret);

			LOG.debug("Header Map keys are: {}",headerMap.keySet());
			Result dbpApiLoginResult = FabricServiceExecutor.invokeService("DBPAPILogin", "APILogin", null, headerMap,
					request, false);
			LOG.info("DBP API Login Result received");

			String dbpClaimsToken = dbpApiLoginResult.getParamValueByName("claimsToken");
			
			LOG.debug("Claims token present: {}",StringUtils.isNotEmpty(dbpClaimsToken));

			// Without a token, the request goes on with the original userName and no
			// X-Kony-Authorization param.
			if (StringUtils.isNotEmpty(dbpClaimsToken)) {
				// The token is kept both as the session attribute "backendToken" and as a request
				// param for this call.
				request.getSession().setAttribute("backendToken", dbpClaimsToken);
				request.addRequestParam_("X-Kony-Authorization", dbpClaimsToken);

				// Both inputMap and the request param are overwritten, so later stages see the
				// user_id under the userName key.
				inputMap.put("userName",userId);
				request.addRequestParam_("userName", userId);
			}

			// Returns true whenever userName was given, even if the login yielded no token.
			return true;
		}
		return false;
	}

}
