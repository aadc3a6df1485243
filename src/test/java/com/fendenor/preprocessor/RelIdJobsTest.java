/*
 * Starts a local HTTP auth server once for the class, on a free port, that knows one access token
 * and the authenticators of two users. Before each test the introspection and user-management URL
 * properties are pointed at it and the breach limit is set to 1000. CIBATokenExchangeLoginService
 * and getNotificationPreProcessor then make real HTTP calls to that server, while their
 * integration-service calls go to the registered answers. The tests cover the login answer and its
 * failures, the transaction push message, and the authenticator check for amounts over the limit.
 */
package com.fendenor.preprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenor.HostTest;
import com.fendenor.sca.util.ErrorCodeEnum;
import com.google.gson.JsonParser;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.sun.net.httpserver.HttpServer;

import relid.AuthServer;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The two jobs that call the REL-ID auth server themselves, against its stand-in on this machine. */
class RelIdJobsTest extends HostTest {

	private static HttpServer authServer;

	@BeforeAll
	static void startAuthServer() throws Exception {
		// tok-alice introspects to alice; alice has a biometric template and bob only a password,
		// and carol is absent.
		authServer = AuthServer.start(JsonParser.parseString("{'tokens': {'tok-alice': 'alice'}, 'authenticators':"
				+ " {'alice': ['password', 'biometrictemplate'], 'bob': ['password']}}").getAsJsonObject(), 0);
	}

	@AfterAll
	static void stopAuthServer() {
		// A delay of 0 stops the server without waiting for exchanges in progress.
		authServer.stop(0);
	}

	@BeforeEach
	void pointAtTheAuthServer() {
		// Bound to port 0, the server took any free port, so the actual one is read back here.
		String url = "http://localhost:" + authServer.getAddress().getPort();
		SERVER.getConfigurableParametersHelper().setServerProperty("SCA_UNIKEN_INTROSPECT_URL", url + "/introspect");
		SERVER.getConfigurableParametersHelper().setServerProperty("SCA_DM_URL", url + "/users/");
		SERVER.getConfigurableParametersHelper().setServerProperty("SCA_BREACH_LIMIT", "1000");
		params.put("access_token", "tok-alice");
	}

	@Test
	void tokenExchangeLoginAnswersTheUsersAttributes() throws Exception {
		answer("dbpProductServices", "getCustomerIdentityAttributes", "{'user_attributes': {'customer_id': '1000123'},"
				+ " 'security_attributes': {'session_token': 'sess-1'}}");
		// The job answers the result itself, so it returns false even on success.
		assertFalse(pre(new CIBATokenExchangeLoginService()));
		// The lookup uses the user name that introspection returned for the token.
		assertEquals("alice", invoked(0).getInputs().get("userName"));
		Record user = result.getRecordById("user_attributes");
		assertEquals("1000123", user.getParamValueByName("customer_id"));
		// userLoginAgentType PSD2 is added by the job, not taken from the backend answer.
		assertEquals("PSD2", user.getParamValueByName("userLoginAgentType"));
		assertEquals("sess-1", result.getRecordById("security_attributes").getParamValueByName("session_token"));
		assertEquals("false", result.getParamValueByName("is_mfa_enabled"));
	}

	@Test
	void tokenExchangeLoginErrors() throws Exception {
		// A DBP error pair and a plain errmsg; each becomes 400 with the
		// IDENTITY_ATTRIBUTE_FETCH_FAILED code and the backend's text.
		String[][] cases = { { "{'dbpErrCode': '10050', 'dbpErrMsg': 'Customer locked'}", "Customer locked" },
				{ "{'errmsg': 'Service unavailable'}", "Service unavailable" } };
		for (String[] identityError : cases) {
			result = new Result();
			answer("dbpProductServices", "getCustomerIdentityAttributes", identityError[0]);
			assertFalse(pre(new CIBATokenExchangeLoginService()));
			assertEquals("400", result.getParamValueByName("httpStatusCode"));
			assertEquals(ErrorCodeEnum.IDENTITY_ATTRIBUTE_FETCH_FAILED.getCode().toString(),
					result.getParamValueByName("errorCode"));
			assertEquals(identityError[1], result.getParamValueByName("errorMessage"));
		}
		result = new Result();
		// An unknown token fails at introspection, before any lookup, so the call log still holds
		// only the two earlier lookups.
		params.put("access_token", "tok-unknown");
		assertFalse(pre(new CIBATokenExchangeLoginService()));
		assertEquals("400", result.getParamValueByName("httpStatusCode"));
		assertEquals(cases.length, SERVER.getInvokedServices().size());

		params.remove("access_token");
		// Without an access token the job lets the request go on.
		assertTrue(pre(new CIBATokenExchangeLoginService()));
	}

	@Test
	void transactionPushDescribesTheRequest() throws Exception {
		identityToken("1000123");
		params.put("serviceName", "LOCK_CARD");
		// Action and accountId of the payload become "Card Action: LockCard" and "Reference
		// card-4" in the message.
		params.put("payload", "{\"Action\": \"Lock\", \"accountId\": \"card-4\"}");
		assertTrue(pre(new getNotificationPreProcessor()));
		String message = new JSONArray(inputMap.get("msg").toString()).getJSONObject(0).getString("message");
		assertEquals("Hi First-alice Please approve the request.Card Action: LockCard Reference card-4", message);
		assertEquals("1", new JSONArray(inputMap.get("actions").toString()).getJSONObject(0).getString("authlevel"));
		assertEquals("Bearer tok-alice", params.get("Authorization"));
		assertEquals(params.get("msg_id"), inputMap.get("msg_id"));
		assertEquals("LOCK/UNLOCK_CARD_MFA", events().get(0).get("eventSubType").getAsString());
	}

	@Test
	void transferOverTheBreachLimitNeedsABiometricAuthenticator() throws Exception {
		params.put("serviceName", "TRANSFER_BETWEEN_OWN_ACCOUNT_CREATE");
		// 5000 is over the breach limit 1000, so a second action with authlevel 4 is added for the
		// biometric authenticator.
		params.put("payload", "{\"toAccountNumber\": \"200001\", \"amount\": \"5000\"}");
		assertTrue(pre(new getNotificationPreProcessor()));
		assertEquals("4", new JSONArray(inputMap.get("actions").toString()).getJSONObject(1).getString("authlevel"));

		// bob has only a password, so the same transfer stops with BIOMETRIC_INVALID and no
		// actions are set.
		signIn("bob");
		inputMap.clear();
		assertFalse(pre(new getNotificationPreProcessor()));
		assertEquals(ErrorCodeEnum.BIOMETRIC_INVALID.getCode().toString(), result.getParamValueByName("error_code"));
		assertEquals(ErrorCodeEnum.BIOMETRIC_INVALID.getMessage(), result.getParamValueByName("error_message"));
		assertFalse(inputMap.containsKey("actions"));

		// the auth server does not know the user's authenticators
		signIn("carol");
		// result is fresh but inputMap is not cleared, and it must still lack actions.
		result = new Result();
		assertFalse(pre(new getNotificationPreProcessor()));
		assertEquals(ErrorCodeEnum.AUTHENTICATOR_CHECK_FAILED.getCode().toString(),
				result.getParamValueByName("error_code"));
		assertFalse(inputMap.containsKey("actions"));
	}

	@Test
	void transactionPushNeedsThePayload() throws Exception {
		params.put("serviceName", "LOCK_CARD");
		// Without a payload parameter the push stops before it is sent.
		assertFalse(pre(new getNotificationPreProcessor()));
		assertEquals("not able to fetch the transaction payload", result.getParamValueByName("ERRORMSG"));
	}
}
