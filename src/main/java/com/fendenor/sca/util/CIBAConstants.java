/*
 * Holds the string names used as request parameters and result keys: the MFA key, auth request id,
 * status, user code and user name, plus the error code and message keys.
 */
package com.fendenor.sca.util;

public abstract class CIBAConstants {
	public static final String AUTH_REQUEST_PARAM_NAME = "mfa_key";
	public static final String AUTH_REQUEST_ID_PARAM_NAME = "auth_req_id";
	public static final String CIBA_STATUS_PARAM_NAME = "ciba_status";
	public static final String USER_CODE_PARAM_NAME = "usercode";
	public static final String DBP_ERROR_CODE_KEY = "dbpErrCode";
	public static final String DBP_ERROR_MESSAGE_KEY = "dbpErrMsg";
	public static final String FABRIC_ERROR_CODE_KEY = "errmsg";
	public static final String USER_IDENTITY_REQUEST_PARAM_NAME = "userName";
}
