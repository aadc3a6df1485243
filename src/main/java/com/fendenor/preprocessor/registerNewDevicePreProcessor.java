/*
 * Resolves the customer id for a device registration and obtains a backend claims token for the
 * call. The login name comes from the request or the identity handler and is looked up through
 * getCustomerIdentityAttributes. An API login using the app key, secret and shared secret from
 * configuration then yields the claims token. When a token comes back, it is stored in the session
 * and sent as X-Kony-Authorization, and the userName field is replaced by the resolved customer
 * id.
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
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class registerNewDevicePreProcessor implements DataPreProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(registerNewDevicePreProcessor.class);

	@Override
	public boolean execute(HashMap hashMap, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse, Result result) throws Exception {

		// A user_id request parameter takes precedence. Only when it is blank is the UserName
		// attribute of the logged-in identity used, and an absent attribute becomes null.
		String userName = dataControllerRequest.getParameter("user_id");
		if (StringUtils.isBlank(userName))
			userName = Objects.toString(dataControllerRequest.getServicesManager().getIdentityHandler().getUserAttributes().get("UserName"), null);

		if (!StringUtils.isNotEmpty(userName)) {
			LOG.error("user_id is empty");
			return false;
		}

		if (StringUtils.isNotEmpty(userName)) {
			Map<String, Object> custIdentityAttrrequestMap = new HashMap<String, Object>();
			custIdentityAttrrequestMap.put("userName", userName);
			Result custAttributes = FabricServiceExecutor.invokeService("dbpProductServices", "getCustomerIdentityAttributes", custIdentityAttrrequestMap, null, dataControllerRequest, false);
			LOG.info("Customer attributes: {}", custAttributes);
			Record userAttrs = custAttributes.getRecordById("user_attributes");
			// If the lookup returns no user_attributes record, userId stays empty, and that empty
			// value is what gets sent as userName.
			String userId = "";
			if (userAttrs != null)
				userId = userAttrs.getParamValueByName("user_id");

			// Request header Map
			Map<String, Object> headerMap = new HashMap<>();
			String dbpAppKey = EnvironmentConfigurationHandler.getValue("DBP_CORE_APPKEY", dataControllerRequest);
			String dbpAppSecret = EnvironmentConfigurationHandler.getValue("DBP_CORE_SECRET", dataControllerRequest);
			String dbpSharedSecret = EnvironmentConfigurationHandler.getValue("AC_DBP_SHARED_SECRET", dataControllerRequest);
			
			LOG.debug("dbpAppkey: {}", dbpAppKey);
			
			headerMap.put("X-Kony-App-Key", dbpAppKey);
			headerMap.put("X-Kony-App-Secret", dbpAppSecret);
			headerMap.put("x-kony-dbp-api-access-token", dbpSharedSecret);
			LOG.debug("Header Map keys are: {}", headerMap.keySet());

			Result dbpApiLoginResult = FabricServiceExecutor.invokeService("DBPAPILogin", "APILogin", null, headerMap, dataControllerRequest, false);
			LOG.info("DBP API Login Result received");
			
			String dbpClaimsToken = dbpApiLoginResult.getParamValueByName("claimsToken");
			LOG.debug("Claims token present: {}", StringUtils.isNotEmpty(dbpClaimsToken));
			
			if (StringUtils.isNotEmpty(dbpClaimsToken)) {
				// userName in the map and in the request carries the customer user_id from the
				// lookup, not the login name. Without a claims token none of this is set, yet the
				// method still returns true.
				dataControllerRequest.getSession().setAttribute("backendToken", dbpClaimsToken);
				dataControllerRequest.addRequestParam_("X-Kony-Authorization", dbpClaimsToken);
				
				hashMap.put("userName", userId);
				dataControllerRequest.addRequestParam_("userName", userId);
			}
		
			return true;
		}

		return false;
	}
}
