/*
 * Runs each pre-processor against the shared request and checks three things: whether it lets the
 * call go on (true) or stops it (false), what it writes into params and inputMap, and which
 * backend calls it makes first. Processors that share one behaviour are looped over, passing the
 * class name as the assertion message so a failure names the processor. Backend errors reach the
 * processors through request attributes, and stop conditions are collected in earlyStops, which
 * also checks that a stop makes no service call and leaves inputMap empty.
 */
package com.fendenor.preprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenor.HostTest;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.dataobject.Result;

import java.util.Base64;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class PreProcessorsTest extends HostTest {

	@Test
	void resetPasswordAsksForThePasswordResetWithTheRedirect() throws Exception {
		params.put("access_token", "tok");
		params.put("userName", "alice");
		assertTrue(pre(new ResetPasswordPreProcessor()));
		// The Bearer value is written into params, beside the access_token it came from.
		assertEquals("Bearer tok", params.get("Authorization"));
		// Built from the auth-server property auth.local, port 8006 and the client id web set in
		// resetServer.
		assertTrue(inputMap.get("payload").toString().contains("https://auth.local:8006/relid/authserver/oauth/"
				+ "authorize?scope=all+openid&client_id=web&response_type=code"));
	}

	@Test
	void resendActivationCodeAndRegisterNewDeviceSignInToTheDbpApi() throws Exception {
		// The identity lookup turns the user name into user_id 42, and the API login answers the
		// claims token.
		answer("dbpProductServices", "getCustomerIdentityAttributes", "{'user_attributes': {'user_id': '42'}}");
		answer("DBPAPILogin", "APILogin", "{'claimsToken': 'claims-1'}");
		for (DataPreProcessor2 processor : new DataPreProcessor2[] { new ScaResendActivationCodePreProcessor(),
				new registerNewDevicePreProcessor() }) {
			// Cleared each round because the first processor rewrites userName to 42; without the
			// clear the second would look up 42 instead of alice.
			params.clear();
			params.put("userName", "alice");
			params.put("user_id", "alice");
			String name = processor.getClass().getSimpleName();
			assertTrue(pre(processor), name);
			assertEquals("claims-1", params.get("X-Kony-Authorization"), name);
			// userName is replaced by the looked-up user_id in both params and inputMap.
			assertEquals("42", params.get("userName"), name);
			assertEquals("42", inputMap.get("userName"), name);
		}
		// Call order over both rounds: 0 is the first processor's lookup, 1 its login carrying the
		// DBP_CORE_APPKEY property, 2 the second processor's lookup.
		assertEquals("alice", invoked(0).getInputs().get("userName"));
		assertEquals("app-key", invoked(1).getHeaders().get("X-Kony-App-Key"));
		assertEquals("alice", invoked(2).getInputs().get("userName"));
	}

	@Test
	void bearerHeaderFromTheAccessToken() throws Exception {
		params.put("access_token", "tok");
		params.put("userName", "alice");
		for (DataPreProcessor2 processor : new DataPreProcessor2[] { new TokenVerificationPreProcessor(),
				new getAuthenticationHeaderPreProcessor(), new getUserStatusPreProcessor() }) {
			// Removed before each processor so that each must write the header itself instead of
			// passing on the previous one's value.
			params.remove("Authorization");
			assertTrue(pre(processor));
			assertEquals("Bearer tok", params.get("Authorization"), processor.getClass().getSimpleName());
		}
		// inputMap is shared by the three calls, so these checks show only that some processor
		// copied the token and user name.
		assertEquals("tok", inputMap.get("access_token"));
		assertEquals("alice", inputMap.get("userName"));
	}

	@Test
	void activationQrCodeNeedsUserRequesterAndGenerationType() throws Exception {
		params.put("access_token", "tok");
		params.put("userName", "alice");
		params.put("requesterId", "branch-7");
		// Without generationType the call stops even though user and requester are given.
		assertFalse(pre(new generateActivationQRCodePreProcessor()));
		params.put("generationType", "QR");
		assertTrue(pre(new generateActivationQRCodePreProcessor()));
		// apiversion goes into params, while the requester and generation type go into inputMap.
		assertEquals("v3", params.get("apiversion"));
		assertEquals("branch-7", inputMap.get("requesterId"));
		assertEquals("QR", inputMap.get("generationType"));
	}

	@Test
	void basicAuthenticationFromTheClientCredentials() throws Exception {
		assertTrue(pre(new getBasicAuthentication()));
		// Basic authentication: Base64 of SCA_CLIENT_ID and SCA_CLIENT_SECRET joined by a colon,
		// here web:secret.
		String basic = "Basic " + Base64.getEncoder().encodeToString("web:secret".getBytes());
		assertEquals(basic, params.get("Authorization"));
		assertEquals(basic, inputMap.get("Authorization"));
	}

	@Test
	void backendErrorsStopWith401ForCodesMinus14AndMinus4Else500() throws Exception {
		for (DataPreProcessor2 processor : new DataPreProcessor2[] { new getBasicAuthentication(),
				new getOTPPreProcessor() }) {
			// Each pair is the backend code put into attributes and the HTTP status expected: -14
			// and -4 give 401, and -2 gives 500.
			for (String[] code : new String[][] { { "-14", "401" }, { "-4", "401" }, { "-2", "500" } }) {
				// A fresh Result each round so the checks see only this round's error; attributes
				// are overwritten rather than cleared.
				result = new Result();
				attributes.put("errcode", "1024");
				attributes.put("errmsg", "Backend failed");
				attributes.put("code", code[0]);
				assertFalse(pre(processor));
				assertEquals(code[1], result.getParamValueByName("httpStatusCode"));
				assertEquals("1024", result.getParamValueByName("backend_error_code"));
				assertEquals("Backend failed", result.getParamValueByName("errmsg"));
			}
		}
		// None of the six stops wrote anything into inputMap.
		assertTrue(inputMap.isEmpty());
	}

	@Test
	void getDevicesAsksForTheSignedInUsersDevices() throws Exception {
		params.put("access_token", "tok");
		assertTrue(pre(new getDevicesPreProcessor()));
		// With no user_id parameter, the signed-in user name fills user_id.
		assertEquals("alice", inputMap.get("user_id"));
	}

	@Test
	void nonTransactionPushDescribesTheDeviceAction() throws Exception {
		// The processor fetches its own client token from this service, uses it for Authorization
		// and caches it under access_token, where pollingPreProcessor finds it.
		answer("UnikenClientCredentials", "fetchAccessToken", "{'access_token': 'client-tok'}");
		params.put("serviceName", "SUSPEND_DEVICE");
		params.put("deviceName", "Tablet");
		assertTrue(pre(new getNotificationNonTransactionPreProcessor()));
		assertEquals("Bearer client-tok", params.get("Authorization"));
		assertEquals("client-tok", cached("access_token"));
		String message = new JSONArray(inputMap.get("msg").toString()).getJSONObject(0).getString("message");
		// Combines First-alice from the identity with the service name and device name.
		assertEquals("Hi First-alice Device Action: SUSPEND_DEVICE for device Tablet", message);
		assertEquals("alice", inputMap.get("user_id"));
		// The expiry property 300 is expected as an Integer, not as the text the property holds.
		assertEquals(300, inputMap.get("expires_in"));
		assertEquals("1", new JSONArray(inputMap.get("actions").toString()).getJSONObject(0).getString("authlevel"));
		// params had no msg_id before the call, so the processor made one up and wrote the same
		// value into both maps.
		assertEquals(params.get("msg_id"), inputMap.get("msg_id"));
	}

	@Test
	void otpPushCarriesTheOtpControls() throws Exception {
		params.put("access_token", "tok");
		assertTrue(pre(new getOTPPreProcessor()));
		assertEquals("Bearer tok", params.get("Authorization"));
		assertEquals("OTP", inputMap.get("msg_type"));
		assertEquals(300, inputMap.get("expires_in"));
		// controls is compared as text, so the spacing around the colon must match the processor's
		// output.
		assertTrue(inputMap.get("controls").toString().contains("\"hash_spec\" : \"sha256\""));
	}

	@Test
	void pollingUsesTheCachedAccessToken() throws Exception {
		// Put straight into the cache, where the client-credentials step leaves its token.
		SERVER.getResultCache().insertIntoCache("access_token", "cached-tok");
		params.put("notification_uuid", "push-3");
		assertTrue(pre(new pollingPreProcessor()));
		assertEquals("Bearer cached-tok", params.get("Authorization"));
		assertEquals("Bearer cached-tok", inputMap.get("Authorization"));
		assertEquals("push-3", inputMap.get("notification_uuid"));
	}

	@Test
	void deviceStatusTogglesActiveToBlock() throws Exception {
		params.put("deviceUUID", "d1");
		params.put("status", "active");
		assertTrue(pre(new updateDeviceStatusPreProcessor()));
		// Lowercase active maps to BLOCK, read here from params.
		assertEquals("BLOCK", params.get("deviceStatus"));
		params.put("status", "BLOCKED");
		assertTrue(pre(new updateDeviceStatusPreProcessor()));
		// BLOCKED maps to UNBLOCK, read here from inputMap together with the device id.
		assertEquals("UNBLOCK", inputMap.get("deviceStatus"));
		assertEquals("d1", inputMap.get("deviceUUID"));
	}

	@Test
	void activationCodeBecomesTheBase64OfItsSha512Digest() throws Exception {
		params.put("access_token", "tok");
		params.put("userName", "alice");
		// SHA-512 of "BV" starts with a zero byte, which the hex form must keep.
		params.put("activationCode", "BV");
		assertTrue(pre(new verifyActivationCodePreProcessor()));
		assertEquals("ADujzavFeAktcInT7j+D1Mn4UUEjxW78po1p0ripR4S3w0fCDV80rGw990OSRqGZzjuPECW9P3CIeNH90MoE1A==",
				inputMap.get("activationCode"));
		assertEquals("alice", inputMap.get("userName"));
	}

	@Test
	void earlyStops() throws Exception {
		// without an access token
		for (DataPreProcessor2 processor : new DataPreProcessor2[] { new TokenVerificationPreProcessor(),
				new getAuthenticationHeaderPreProcessor(), new ResetPasswordPreProcessor(),
				new getDevicesPreProcessor() }) {
			// Each of these stops when params has no access_token.
			assertFalse(pre(processor), processor.getClass().getSimpleName());
		}
		// with the error of an earlier step
		params.put("error", "invalid_grant");
		for (DataPreProcessor2 processor : new DataPreProcessor2[] { new TokenVerificationPreProcessor(),
				new pollingPreProcessor(), new getNotificationNonTransactionPreProcessor(),
				new getNotificationPreProcessor(), new getUserStatusPreProcessor(),
				new verifyActivationCodePreProcessor(), new generateActivationQRCodePreProcessor() }) {
			// Each processor gets a fresh Result, so the error check below sees only the last
			// one's.
			result = new Result();
			assertFalse(pre(processor), processor.getClass().getSimpleName());
		}
		assertEquals("invalid_grant", result.getParamValueByName("error"));
		// No processor of either loop reached a backend service.
		assertTrue(SERVER.getInvokedServices().isEmpty());
		// without a user or device id
		params.clear();
		params.put("access_token", "tok");
		params.put("userName", "alice");
		assertFalse(pre(new verifyActivationCodePreProcessor()));
		params.put("status", "ACTIVE");
		assertFalse(pre(new updateDeviceStatusPreProcessor()));
		params.remove("status");
		params.put("deviceUUID", "d1");
		assertFalse(pre(new updateDeviceStatusPreProcessor()));
		params.remove("deviceUUID");
		// Empty user_id and empty UserName count as missing, not as values.
		params.put("user_id", "");
		SERVER.getIdentityHandler().getUserAttributes().put("UserName", "");
		assertFalse(pre(new getDevicesPreProcessor()));
		assertFalse(pre(new registerNewDevicePreProcessor()));
		// With UserName absent altogether registerNewDevicePreProcessor still stops.
		SERVER.getIdentityHandler().getUserAttributes().remove("UserName");
		assertFalse(pre(new registerNewDevicePreProcessor()));
		assertTrue(SERVER.getInvokedServices().isEmpty());
		// After every stop above, inputMap is still exactly empty.
		assertEquals(new HashMap<>(), inputMap);
	}
}
