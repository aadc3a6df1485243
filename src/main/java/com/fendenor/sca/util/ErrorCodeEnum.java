/*
 * Pairs each SCA failure with a fixed numeric code and text; the tests compare
 * getCode().toString() with the errorCode or error_code a processor answers, and getMessage() with
 * errmsg or error_message.
 */
package com.fendenor.sca.util;

/**
 * Error codes and messages that the SCA services answer with.
 */
public enum ErrorCodeEnum {

	ID_TOKEN_VALIDATION_FAILED(20001, "Access token validation failed"),
	INVALID_TXN_SIGNATURE(20002, "Invalid token or transaction signature"),
	IDENTITY_ATTRIBUTE_FETCH_FAILED(20003, "Failed to fetch the user's identity attributes"),
	BIOMETRIC_INVALID(20004, "No biometric authenticator is registered for the amount over the breach limit"),
	PUSH_DEVICE_MANAGEMENT_DENIED(20005, "The request was denied on the registered device"),
	AUTHENTICATOR_CHECK_FAILED(20006, "The registered authenticators could not be checked for the amount over the breach limit");

	/**
	 * Boxed Integer, so getCode().toString() gives the decimal text, for example 20004 becomes
	 * "20004".
	 */
	private final Integer code;
	private final String message;

	ErrorCodeEnum(Integer code, String message) {
		this.code = code;
		this.message = message;
	}

	public Integer getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
