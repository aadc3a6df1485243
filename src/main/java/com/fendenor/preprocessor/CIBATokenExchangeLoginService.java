/*
 * Handles a login request that carries an access token. The token is posted to a configured
 * introspection endpoint, and the username in the JSON reply is used to call an identity-attribute
 * service. The returned user and security attribute records are then copied into the result.
 * execute drives this path and reports failures as a 400 status with an error code and message in
 * the result, while a blank access_token makes it return true without touching the result. A
 * separate path builds an auth token for the "T24" backend: it takes the certificate from
 * BackendCertificateStore, or else from a backend-certificate service, and re-registers it with a
 * configured encryption key before calling TokenGenerator.
 */
package com.fendenor.preprocessor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.registry.AppRegistryException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.SignedJWT;
import com.fendenor.infinity.transact.tokenmanager.config.BackendCertificateStore;
import com.fendenor.infinity.transact.tokenmanager.dto.BackendCertificate;
import com.fendenor.infinity.transact.tokenmanager.jwt.TokenGenerator;
import com.fendenor.sca.util.EnvironmentConfigurationHandler;
import com.fendenor.sca.util.ErrorCodeEnum;
import com.fendenor.sca.util.FabricServiceExecutor;
import com.fendenor.sca.util.ServicesConstant;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pre-Processor to handle SCA Login Service pre-process.
 * This triggers access token validation. On validation, identity attributes are
 * fetched. Once fetched, it sets the user attributes and user security
 * attributes in the result.
 */
public class CIBATokenExchangeLoginService implements DataPreProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(CIBATokenExchangeLoginService.class);
	/**
	 * Used by getExpiryTime when the configured lifetime is blank or not all digits.
	 */
	private static final long EXPIRY_TIME_IN_MILLISECONDS = 600000L;// 10mins

	@Override
	public boolean execute(HashMap hashMap, DataControllerRequest dataControllerRequest, DataControllerResponse dataControllerResponse, Result result) throws Exception {
		// Both values are read as request parameters; token_type is forwarded as the
		// token_type_hint form field and may be null.
		String accessToken = dataControllerRequest.getParameter("access_token");
		String token_type = dataControllerRequest.getParameter("token_type");
		LOG.debug("Inside CIBATokenExchangeLoginService");
                LOG.error("Inside CIBATokenExchangeLoginService");
		// A missing or blank token is not handled here: the method returns true and the result is
		// left unchanged.
		if (StringUtils.isNotBlank(accessToken)) {
			LOG.debug("Inside if block");
			try {
				LOG.debug("Inside try block");
				// Holds the raw response body from the introspection endpoint, or null when the
				// HTTP call threw, which sends control to the else branch below.
				String accessTokenResult = validateAccessToken(dataControllerRequest, accessToken,token_type);
				if (StringUtils.isNotEmpty(accessTokenResult)) {
					LOG.debug("Access Token Result is :" + accessTokenResult);
					// The body must be a JSON object with a "username" member. A non-object body
					// or a missing username throws, and the catch below then reports
					// INVALID_TXN_SIGNATURE rather than ID_TOKEN_VALIDATION_FAILED.
					JsonObject root = new JsonParser().parse(accessTokenResult).getAsJsonObject();
					String userId = root.get("username").getAsString();
					LOG.debug("UserName {}", userId);
					Result identityAttributesResult = fetchIdentityAttributes(userId);
					// updateResult writes either the attribute records or an error status into
					// result, and execute then continues past the try block.
					updateResult(result, identityAttributesResult);
				} else {
					// when access token validation fails
					result.addIntParam("httpStatusCode", HttpStatus.SC_BAD_REQUEST);
					result.addIntParam("errorCode", ErrorCodeEnum.ID_TOKEN_VALIDATION_FAILED.getCode());
					result.addParam("errorMessage", ErrorCodeEnum.ID_TOKEN_VALIDATION_FAILED.getMessage());
					return false;
				}
			} catch (Exception ex) {
				// token validation failed
				result.addIntParam("httpStatusCode", HttpStatus.SC_BAD_REQUEST);
				// Any exception in the try block lands here, whether from JSON parsing, the
				// identity-service call or updateResult, so those causes all get the same error
				// code.
				result.addIntParam("errorCode", ErrorCodeEnum.INVALID_TXN_SIGNATURE.getCode());
				result.addParam("errorMessage", ErrorCodeEnum.INVALID_TXN_SIGNATURE.getMessage());
				return false;
			}
		} else {
			return true;
		}
		// Reached after updateResult has run, whether it added attributes or an error; execute
		// returns false on this path as well.
		return false;
	}

   private String getuserId(String accessToken) throws ParseException{
		SignedJWT signedJWT = SignedJWT.parse(accessToken);
		return signedJWT.getJWTClaimsSet().getSubject();
   }
	private boolean validateIdToken(DataControllerRequest request, String idToken, String userName) throws Exception {
	  return false;
	}
		/**
		 * Posts the token as a form with fields token and token_type_hint to the configured
		 * introspection URL. The request uses HTTP Basic client credentials chosen by the isMobile
		 * flag, and the method returns the response body as a string.
		 */
		public String validateAccessToken(DataControllerRequest request, String accessToken,String tokenType) throws ParseException, AppRegistryException {
		String clientId = null;
		String clientSecret = null;

		String accessTokenResult=null;
	
		String unikenUrl = EnvironmentConfigurationHandler.getValue("SCA_UNIKEN_INTROSPECT_URL", request);
		LOG.debug("\n unikenUrl:" +unikenUrl);
		LOG.error("\n unikenUrl:" +unikenUrl);

		// Boolean.parseBoolean gives true only for the text "true" in any letter case, so a
		// missing or other isMobile value selects the non-mobile credentials.
		if (Boolean.parseBoolean(request.getParameter("isMobile"))) {
			clientId = EnvironmentConfigurationHandler.getValue("SCA_CLIENT_ID_MB", request);
			clientSecret = EnvironmentConfigurationHandler.getValue("SCA_CLIENT_SECRET_MB", request);
		} else {
			clientId = EnvironmentConfigurationHandler.getValue("SCA_CLIENT_ID", request);
			clientSecret = EnvironmentConfigurationHandler.getValue("SCA_CLIENT_SECRET", request);
		}
		LOG.debug("\n client_id:" +clientId);
		// For example, client id "app" and secret "pw" give "app:pw", which encodes to "YXBwOnB3"
		// and is sent as "Basic YXBwOnB3". A null id or secret becomes the text "null", and
		// getBytes uses the platform default charset.
		String authorizationStr = clientId + ":" + clientSecret;
		String authorizationHeader = java.util.Base64.getEncoder().encodeToString(authorizationStr.getBytes());
		authorizationHeader = "Basic " + authorizationHeader;
		LOG.debug("Authorization Header prepared");
	
		CloseableHttpClient httpclient = HttpClientBuilder.create().build();
		HttpPost post = new HttpPost(unikenUrl);
		List<NameValuePair> nvps = new ArrayList<>();
		nvps.add(new BasicNameValuePair("token", accessToken));
		nvps.add(new BasicNameValuePair("token_type_hint", tokenType));
		try {
				post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			LOG.error(e.getMessage());
			}
	
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		post.setHeader("Accept", "application/json");
		post.setHeader("Authorization", authorizationHeader);


	    try {
			// The HTTP status is not checked, so an error response body is returned just like a
			// success body. On ClientProtocolException or IOException the error is only logged and
			// null is returned.
			HttpResponse response = httpclient.execute(post);
			 accessTokenResult= EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {
			LOG.error(e.getMessage());

		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
		    LOG.debug("accessTokenResult:"+accessTokenResult);
		    LOG.error("accessTokenResult:"+accessTokenResult);

		return accessTokenResult;
	}

	/**
	 * Updates the result with identity attributes
	 * 
	 * @param result
	 * @param identityAttributesResult
	 * @throws Exception
	 */
	private void updateResult(Result result, Result identityAttributesResult) throws Exception {
		LOG.debug("Inside update Result");
                LOG.error("Inside update Result");
		// A null reply from the identity service is treated as a failed attribute fetch.
		if (identityAttributesResult == null) {
			result.addIntParam("httpStatusCode", HttpStatus.SC_BAD_REQUEST);
			result.addIntParam("errorCode", ErrorCodeEnum.IDENTITY_ATTRIBUTE_FETCH_FAILED.getCode());
			result.addParam("errorMessage", ErrorCodeEnum.IDENTITY_ATTRIBUTE_FETCH_FAILED.getMessage());
			return;
		} else if (identityAttributesResult.getParamByName("errmsg") != null
				|| identityAttributesResult.getParamByName("dbpErrCode") != null) {			result.addIntParam("httpStatusCode", HttpStatus.SC_BAD_REQUEST);
			result.addIntParam("errorCode", ErrorCodeEnum.IDENTITY_ATTRIBUTE_FETCH_FAILED.getCode());
			// The service's own dbpErrMsg is preferred as the message; otherwise the value of
			// errmsg is used.
			if (identityAttributesResult.getParamByName("dbpErrMsg") != null)
				result.addParam("errorMessage", identityAttributesResult.getParamByName("dbpErrMsg").getValue());
			else
				result.addParam("errorMessage", identityAttributesResult.getParamValueByName("errmsg"));
			return;

		} else {
		
           // The user_attributes record is tagged with userLoginAgentType=PSD2 before it is added,
           // so the record placed in result carries the tag.
           identityAttributesResult.getRecordById("user_attributes").addParam("userLoginAgentType","PSD2");	
			result.addRecord(identityAttributesResult.getRecordById("user_attributes"));
			result.addRecord(identityAttributesResult.getRecordById("security_attributes"));

			// Added as a boolean-typed param on every successful pass through this branch.
			result.addParam(new Param("is_mfa_enabled", "false", "boolean"));
			return;
		}
	       
	}
 
	/**
	 * Fetches user information
	 * 
	 * @param userName
	 * @return Result - the fetched user information
	 * @throws Exception
	 */
	private Result fetchIdentityAttributes(String userName) throws Exception {
		// The username is sent under the key userName, and the service's Result, or any exception
		// it throws, goes straight back to execute.
		Map<String, Object> requestParameters = new HashMap<>();
		requestParameters.put("userName", userName);
		return FabricServiceExecutor.invokeService(ServicesConstant.CUSTOMERIDENTITYATTRIBUTESERVICE.getServiceName(),
				ServicesConstant.CUSTOMERIDENTITYATTRIBUTESERVICE.getOperationName(), requestParameters, null, null,
				false);
	}

	/**
	 * Generates Iris token
	 * 
	 * @param customerId
	 * @return String result - this returns Iris tokens
	 */
	private String generateIrisToken(String customerId) throws Exception {
		LOG.debug("Inside generateIrisToken");
                LOG.error("Inside generateIrisToken");
        
		BackendCertificate backendCert= null;
		try {
            // An already registered T24 certificate is reused. Otherwise one is built by
            // getCertFromDB, which returns an empty certificate object rather than null when the
            // lookup finds nothing.
            if (BackendCertificateStore.isBackendCertificateRegistered("T24")) {
                backendCert = BackendCertificateStore.getBackendCertificate("T24");
            }
            else {
                backendCert = getCertFromDB("T24");
            }


			// The certificate, whether cached or loaded, gets the configured private encryption
			// key. It is then removed and registered again under T24, so the store holds this
			// updated object.
			String certificateEncryptionKey = EnvironmentConfigurationHandler.getValue("T24_PRIVATE_ENCRYPTION_KEY", null);
			backendCert.setCertificateEncryptionKey(certificateEncryptionKey);
			new BackendCertificateStore().removeBackendCertificate("T24");
			BackendCertificateStore.registerBackendCertificate("T24", backendCert);

			return TokenGenerator.generateAuthToken("T24", EnvironmentConfigurationHandler.getValue("DBX_HOST_URL", null),
					"FABRICUSER", customerId, "INFINITY.RETAIL", getExpiryTime(), false);
		} 
		catch (Exception e) {
			// Any failure in the certificate lookup, registration or token generation is logged
			// here, and the caller receives an empty string instead of a token.
			LOG.error("TokenGenerator exception",e);
		}
		return "";
	}
	
    private BackendCertificate getCertFromDB(String backendName) {
        LOG.debug("Inside getCertFromDB");
        LOG.error("Inside getCertFromDB");
        BackendCertificate backendCertificate = new BackendCertificate();
        Map<String, Object> inputMap = new HashMap<>();
        StringBuffer queryString = new StringBuffer();
        // Builds an OData-style filter; for example, backendName "T24" gives "BackendName eq T24".
        queryString.append("BackendName ").append("eq ").append(backendName);
        inputMap.put("$filter", queryString.toString());
        Result backendCertRespose = null;

        try {
            backendCertRespose = FabricServiceExecutor.invokeService(ServicesConstant.BACKENDCERTIFICATESERVICE.getServiceName(),
                    ServicesConstant.BACKENDCERTIFICATESERVICE.getOperationName(), inputMap, null, null,
                    false);
            LOG.debug("Backend Certificate"+ backendCertRespose);
        } catch (Exception e1) {
            LOG.error("Service call to dbxdb failed "+ e1.toString());
        }
        // Only the first record of the first dataset is used, and only when opstatus is "0". A
        // failed service call leaves backendCertRespose null and falls through to the else branch.
        if (null != backendCertRespose && backendCertRespose.getParamValueByName("opstatus").equals("0")
                && null!= backendCertRespose.getAllDatasets() && !backendCertRespose.getAllDatasets().isEmpty()) {
            Dataset companyDataSet = backendCertRespose.getAllDatasets().get(0);

            Record data = companyDataSet.getRecord(0);
            backendCertificate.setBackendName(data.getParamValueByName("BackendName"));
            backendCertificate.setCertificatePrivateKey(data.getParamValueByName("CertPrivateKey"));
            backendCertificate.setCertificatePublicKey(data.getParamValueByName("CertPublicKey"));

            // The public-key service URL and the RS256 algorithm are set as fixed values here
            // rather than read from the record.
            backendCertificate.setGetPublicKeyServiceURL("/sample/service");

            backendCertificate.setId(data.getParamValueByName("id"));
            backendCertificate.setJwsAlgorithm(JWSAlgorithm.RS256);

        }

        else {
            LOG.error("EmptyResponse no backend certificate for T24");
           }
        return backendCertificate;
    }



	/**
	 * Gets expiry time
	 * 
	 * @return long result - the expiry time in long type
	 */
	private long getExpiryTime() {
                LOG.debug("Inside getExpiryTime");
                LOG.error("Inside getExpiryTime");
		// A value such as "300000" is used as it is, while blank, signed or non-digit text such as
		// "-1" or "5m" falls back to 600000 ms. A digit string too large for a long still makes
		// Long.parseLong throw.
		String expiryTime = EnvironmentConfigurationHandler.getValue("IRIS_TOKEN_EXPIRY_TIME_IN_MILLISECONDS", null);
		return StringUtils.isNotBlank(expiryTime) && StringUtils.isNumeric(expiryTime) ? Long.parseLong(expiryTime)
				: EXPIRY_TIME_IN_MILLISECONDS;
	}

	

}
