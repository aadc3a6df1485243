/*
 * Builds an HTTP Basic Authorization header from the client id and secret held in environment
 * configuration, unless request attributes already carry a backend error. On error it fills the
 * result with the message, the error code and a status of 401 or 500, then returns false.
 * Otherwise the header is added both as a request parameter and to the input map.
 */
package com.fendenor.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.util.EnvironmentConfigurationHandler;

import java.util.Base64;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This preprocessor is used for the services which requires the get Basic Authentication.
 */
public class getBasicAuthentication implements DataPreProcessor2 {

    private static final Logger LOG = LoggerFactory.getLogger(getBasicAuthentication.class);

	@Override
	public boolean execute(HashMap inputParams, DataControllerRequest request, DataControllerResponse dataControllerResponse, Result result) throws Exception {
	    // Missing attributes become empty strings, so the blank checks below need no null test; a
	    // non-String attribute would fail the cast.
	    String dbxErrorCode = request.getAttribute("errcode") == null ? "" : (String)  request.getAttribute("errcode");
        String dbxErrMessage = request.getAttribute("errmsg") == null ? "" : (String)  request.getAttribute("errmsg");
        String mfcode = (String) request.getAttribute("code");
        LOG.debug("Inside Basic Authentication pre processor");
        String authorizationHeader;
        if (StringUtils.isNotBlank(dbxErrorCode) && StringUtils.isNotBlank(dbxErrMessage)) {
            result.addStringParam("errmsg", dbxErrMessage);
            result.addIntParam("backend_error_code", dbxErrorCode);
            result.addStringParam("backend_error_message", dbxErrMessage);
            // Only code -14 or -4 maps to 401; any other code, or a missing one, maps to 500.
            if (StringUtils.isNotBlank(mfcode) && (mfcode.equals("-14") || mfcode.equals("-4"))) {
                result.addIntParam("httpStatusCode", HttpStatus.SC_UNAUTHORIZED);
            } else {
                result.addIntParam("httpStatusCode", HttpStatus.SC_INTERNAL_SERVER_ERROR);
            }
            return false;
        }
		String clientId = EnvironmentConfigurationHandler.getValue("SCA_CLIENT_ID", request);
		String clientSecret = EnvironmentConfigurationHandler.getValue("SCA_CLIENT_SECRET", request);
		// For client id abc and secret xyz this gives abc:xyz, which Base64 encodes to
		// YWJjOnh5eg==, so the header becomes Basic YWJjOnh5eg==; a missing value concatenates as
		// the text null.
		String authorizationStr = clientId + ':' + clientSecret;
		LOG.debug("Client Id is; {}", clientId);
		LOG.debug("Client Secret is present; {}", StringUtils.isNotBlank(clientSecret));
		// getBytes uses the platform default charset, so non-ASCII ids are encoded with that
		// charset.
		authorizationHeader = Base64.getEncoder().encodeToString(authorizationStr.getBytes());
		authorizationHeader = "Basic " + authorizationHeader;
		LOG.debug("Authorization Header is set");
        request.addRequestParam_("Authorization", authorizationHeader);
        inputParams.put("Authorization", authorizationHeader);
		return true;
	}
}
