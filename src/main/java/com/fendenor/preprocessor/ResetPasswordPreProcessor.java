/*
 * Prepares a password-reset call. An incoming error parameter is copied into result and stops
 * processing, and a missing access token stops it without any output. With both a token and a
 * userName, it adds a Bearer Authorization request param and puts userName and an escaped JSON
 * payload into the input map.
 */
package com.fendenor.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.util.EnvironmentConfigurationHandler;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPasswordPreProcessor implements DataPreProcessor2
{

	 private static final Logger LOG = LoggerFactory.getLogger(ResetPasswordPreProcessor.class);

	@Override
	public boolean execute(HashMap hashMap, DataControllerRequest dataControllerRequest, DataControllerResponse dataControllerResponse, Result result) throws Exception {
		String error = dataControllerRequest.getParameter("error");
		String access_token = dataControllerRequest.getParameter("access_token");
		if (StringUtils.isNotEmpty(error)) {
			LOG.error("Unable to fetch access token with error {} : ", error);
			result.addStringParam("error", error);
			return false;
		}

		if(StringUtils.isNotEmpty(access_token)) {
			LOG.debug("Access token received while fetching user status");
			// Added before userName is checked, so the request carries this param even when the
			// method later returns false.
			dataControllerRequest.addRequestParam_("Authorization", "Bearer " + access_token);
			String userName = dataControllerRequest.getParameter("userName");
			String server = EnvironmentConfigurationHandler.getValue("UNIKEN_AUTHSERVER_URL", dataControllerRequest);
			String clientId = EnvironmentConfigurationHandler.getValue("SCA_CLIENT_ID", dataControllerRequest);
			if (StringUtils.isNotEmpty(userName)) {
				// The authorize URL is built from the configured server host on port 8006 and the
				// configured client id, with a fixed scope, response type and state.
				String serverUrl="https://"+server+":8006/relid/authserver/oauth/authorize?scope=all+openid&client_id="+clientId+"&response_type=code&state=12345";
				hashMap.put("userName",userName);
				// Each \\\" in the source produces a literal \" in the string, so the payload is
				// JSON text already escaped for placing inside another JSON string.
				hashMap.put("payload","{\\\"reset_auth_factor\\\":\\\"pass\\\",\\\"redirect_uri\\\":\\\""+serverUrl+"\\\"}");
				return true;
			}
		}else {
			return false;
		}
		return false;
	}
	
}
