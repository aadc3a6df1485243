/*
 * Covers the desktop-channel push flow of deviceMgmtOrchPreProcessor and
 * SCAGeneralSignInMgmtOrchPreProcessor, the approval check of
 * CIBATransactionValidationPreProcessor, and the pass-through of other channels. sendPush makes
 * the first call: the processor stops the request, answers the push id push-9 and caches the
 * pending request under DEVICE- or TXN- plus that id. approve caches the user's answer as
 * pollingPostProcessor does, then makes the second call with only auth_req_id. The second call
 * must restore the pending parameters, remove both cache entries and dispatch one audit event, or
 * stop with an error when the answer is a denial or the pending entry is absent.
 */
package com.fendenor.preprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenor.HostTest;
import com.fendenor.postprocessor.getNotificationPostProcessor;
import com.fendenor.postprocessor.pollingPostProcessor;
import com.fendenor.sca.util.ErrorCodeEnum;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The two-step push approvals: a push is sent and the pending data kept, then the answer is read. */
class PushApprovalTest extends HostTest {

	@BeforeEach
	void desktopChannel() {
		// Each test starts on the desktop channel with an identity token for customer 1000123, and
		// every push is answered with id push-9.
		headers.put("X-Kony-ReportingParams", DESKTOP);
		identityToken("1000123");
		answer("UnikenClientCredentials", "fetchAccessToken", "{'access_token': 'client-tok'}");
		answer("UnikenPushNotification", "sendPushForNonTransaction", "{'auth_req_id': 'push-9'}");
	}

	/** The first call of a service name with its parameters; returns what it kept for the push. */
	private JSONObject sendPush(DataPreProcessor2 processor, String pendingKey, String serviceName,
			String... parameters) throws Exception {
		params.put("serviceName", serviceName);
		// parameters come as name-value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2) {
			params.put(parameters[i], parameters[i + 1]);
		}
		// The first call stops the request and answers the push id instead of going on.
		assertFalse(pre(processor));
		assertEquals("push-9", result.getParamValueByName("auth_req_id"));
		// Throws NullPointerException when nothing was cached under pendingKey.
		return new JSONObject(cached(pendingKey).toString());
	}

	/** The user's answer as polling caches it, then the second call. */
	private boolean approve(DataPreProcessor2 processor, String answer) throws Exception {
		// A separate request carries notification_uuid push-9, so the answer is cached under
		// push-9 as {clientapprovalstatus: answer} without touching the test's params.
		new pollingPostProcessor().execute(resultOf("{'action_response': '" + answer + "'}"),
				new DataControllerRequest(new HashMap<>(Collections.singletonMap("notification_uuid",
						"push-9")), new HashMap<>(), new HashMap<>()), new DataControllerResponse(200));
		// The second call gets only auth_req_id and a fresh Result, so whatever it writes into
		// params must come from the cache.
		params.clear();
		params.put("auth_req_id", "push-9");
		result = new Result();
		return pre(processor);
	}

	@Test
	void deviceManagementRunsTheApprovedDeviceAction() throws Exception {
		JSONObject pending = sendPush(new deviceMgmtOrchPreProcessor(), "DEVICE-push-9", "SUSPEND_DEVICE",
				"deviceUUID", "d2", "deviceName", "Tablet");
		assertEquals("d2", pending.getString("deviceId"));
		// The second logged call carries the client token, the signed-in user name and the desktop
		// reporting header.
		assertEquals("client-tok", invoked(1).getInputs().get("access_token"));
		assertEquals("alice", invoked(1).getInputs().get("userId"));
		assertEquals(DESKTOP, invoked(1).getHeaders().get("X-Kony-ReportingParams"));

		assertTrue(approve(new deviceMgmtOrchPreProcessor(), "Accept"));
		// SUSPEND_DEVICE is restored as pushDeviceId d2 with isActive false.
		assertEquals("d2", params.get("pushDeviceId"));
		assertEquals("false", params.get("isActive"));
		// Both entries are removed once used, so a later second call for push-9 finds neither.
		assertNull(cached("DEVICE-push-9"));
		assertNull(cached("push-9"));
		assertEquals("SUSPEND_DEVICE_MFA", events().get(0).get("eventSubType").getAsString());
		assertEquals("verify", events().get(0).getAsJsonObject("payload").get("mfastate").getAsString());
	}

	@Test
	void deviceManagementParametersOfEachServiceName() throws Exception {
		// Each row: service name, the params key its approval writes, and the value expected;
		// REGISTER_NEW_DEVICE writes the signed-in user_id id-alice rather than the device id.
		String[][] expected = { { "UNSUSPEND_DEVICE", "isActive", "true" }, { "REVOKE_DEVICE", "deviceUUID", "d3" },
				{ "REGISTER_NEW_DEVICE", "id", "id-alice" } };
		for (String[] service : expected) {
			// Reset each round so one service name's parameters and answer do not carry into the
			// next.
			params.clear();
			result = new Result();
			sendPush(new deviceMgmtOrchPreProcessor(), "DEVICE-push-9", service[0], "deviceUUID", "d3");
			// The capitalised ACCEPT is approved like Accept.
			assertTrue(approve(new deviceMgmtOrchPreProcessor(), "ACCEPT"));
			assertEquals(service[2], params.get(service[1]), service[0]);
		}
	}

	@Test
	void profileChangeRunsTheApprovedChange() throws Exception {
		JSONObject pending = sendPush(new SCAGeneralSignInMgmtOrchPreProcessor(), "TXN-push-9", "UPDATE_EMAIL_ADDRESS",
				"EmailIds", "[{\"value\": \"new@example.com\"}]", "modifiedByName", "Alice");
		// The email value is taken out of the first element of the EmailIds array for the push's
		// inputs.
		assertEquals("new@example.com", invoked(0).getInputs().get("emailAddress"));
		assertEquals("Alice", pending.getString("modifiedByName"));

		assertTrue(approve(new SCAGeneralSignInMgmtOrchPreProcessor(), "Accept"));
		// Approval restores EmailIds as the original JSON text, userName from the signed-in user
		// and modifiedByName from the pending data.
		assertEquals("[{\"value\": \"new@example.com\"}]", params.get("EmailIds"));
		assertEquals("alice", params.get("userName"));
		assertEquals("Alice", params.get("modifiedByName"));
		assertNull(cached("TXN-push-9"));
		assertEquals("EMAIL_CHANGE_MFA", events().get(0).get("eventSubType").getAsString());

		// params is cleared but the call log is not, so this push's inputs are the next entry,
		// invoked(1).
		params.clear();
		sendPush(new SCAGeneralSignInMgmtOrchPreProcessor(), "TXN-push-9", "ADD_NEW_PHONE_NUMBER", "phoneNumbers",
				"[{\"phoneNumber\": \"5550101\", \"phoneCountryCode\": \"+44\"}]");
		// The country code is taken out of the phoneNumbers array.
		assertEquals("+44", invoked(1).getInputs().get("phoneCountryCode"));
		assertTrue(approve(new SCAGeneralSignInMgmtOrchPreProcessor(), "Accept"));
		assertEquals("[{\"phoneNumber\": \"5550101\", \"phoneCountryCode\": \"+44\"}]", params.get("phoneNumbers"));

		params.clear();
		sendPush(new SCAGeneralSignInMgmtOrchPreProcessor(), "TXN-push-9", "CHANGE_OLB_PASSWORD", "currentPassword",
				"old-pw", "password", "new-pw");
		assertTrue(approve(new SCAGeneralSignInMgmtOrchPreProcessor(), "Accept"));
		assertEquals("old-pw", params.get("currentPassword"));
		assertEquals("new-pw", params.get("password"));
	}

	@Test
	void acceptedPushWithoutItsPendingRequestAnswersAnError() throws Exception {
		for (DataPreProcessor2 processor : new DataPreProcessor2[] { new deviceMgmtOrchPreProcessor(),
				new SCAGeneralSignInMgmtOrchPreProcessor() }) {
			// Accept is cached but no pending entry exists, so both processors stop with the
			// generic errmsg.
			assertFalse(approve(processor, "Accept"), processor.getClass().getSimpleName());
			assertEquals("Unable to perform the requested operation. Please try again later.",
					result.getParamValueByName("errmsg"));
		}
		// A stop for a missing pending entry dispatches no event.
		assertTrue(events().isEmpty());
	}

	@Test
	void deniedPushAnswers401() throws Exception {
		Object[][] cases = { { new deviceMgmtOrchPreProcessor(), "DEVICE-push-9", "REVOKE_DEVICE" },
				{ new SCAGeneralSignInMgmtOrchPreProcessor(), "TXN-push-9", "CHANGE_OLB_PASSWORD" } };
		for (Object[] denied : cases) {
			DataPreProcessor2 processor = (DataPreProcessor2) denied[0];
			params.clear();
			result = new Result();
			sendPush(processor, (String) denied[1], (String) denied[2]);
			// Deny stops the call with 401, the denied message and the answer as ciba_status, and
			// still removes both cache entries.
			assertFalse(approve(processor, "Deny"));
			assertEquals("401", result.getParamValueByName("httpStatusCode"));
			assertEquals(ErrorCodeEnum.PUSH_DEVICE_MANAGEMENT_DENIED.getMessage(), result.getParamValueByName("errmsg"));
			assertEquals("Deny", result.getParamValueByName("ciba_status"));
			assertNull(cached(denied[1].toString()));
			assertNull(cached("push-9"));
		}
		// Events are not cleared between the rounds; the first listed must be the password
		// change's failure.
		assertEquals("PASSWORD_UPDATE_MFA", events().get(0).get("eventSubType").getAsString());
		assertEquals("SID_EVENT_FAILURE", events().get(0).get("statusId").getAsString());
	}

	@Test
	void otherChannelsPassStraightThrough() throws Exception {
		// A channel other than desktop, with which all three processors let the call go on
		// untouched.
		headers.put("X-Kony-ReportingParams", "%7B%22chnl%22%3A%22mobile%22%7D");
		params.put("serviceKey", "key-1");
		for (DataPreProcessor2 processor : new DataPreProcessor2[] { new deviceMgmtOrchPreProcessor(),
				new SCAGeneralSignInMgmtOrchPreProcessor(), new CIBATransactionValidationPreProcessor() }) {
			assertTrue(pre(processor));
		}
		// Nothing was invoked and nothing cached on the other channel.
		assertTrue(SERVER.getInvokedServices().isEmpty());
		assertTrue(SERVER.getResultCache().getEntries().isEmpty());
	}

	@Test
	void transactionGoesOnOnlyOnceApproved() throws Exception {
		params.put("serviceKey", "key-1");
		params.put("serviceName", "CREATE_CHEQUE_BOOK_REQUEST");
		params.put("msg_id", "msg-1");
		// Ties serviceKey key-1 to push push-9 and the service name, through
		// getNotificationPostProcessor.
		new getNotificationPostProcessor().execute(resultOf("{'auth_req_id': 'push-9'}"), request, response);
		params.clear();
		// Only serviceKey is given on the second call; the service name must come back from the
		// cache.
		params.put("serviceKey", "key-1");
		SERVER.getResultCache().insertIntoCache("push-9", "{\"clientapprovalstatus\": \"Disapprove\"}");
		// Disapprove stops the call and dispatches no event.
		assertFalse(pre(new CIBATransactionValidationPreProcessor()));
		assertTrue(events().isEmpty());

		// Approve, written over the same entry, lets the call go on, restores serviceName and
		// dispatches a success event.
		SERVER.getResultCache().insertIntoCache("push-9", "{\"clientapprovalstatus\": \"Approve\"}");
		assertTrue(pre(new CIBATransactionValidationPreProcessor()));
		assertEquals("CREATE_CHEQUE_BOOK_REQUEST", params.get("serviceName"));
		assertEquals("CREATE_CHECKBOOK_MFA", events().get(0).get("eventSubType").getAsString());
		assertEquals("SID_EVENT_SUCCESS", events().get(0).get("statusId").getAsString());
	}
}
