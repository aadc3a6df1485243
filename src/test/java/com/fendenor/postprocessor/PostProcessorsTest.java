/*
 * Runs each post-processor on a canned backend result and checks what it writes into that result,
 * into the server cache or into the call log. post passes only the shared result, request and
 * response, so most tests swap in a result built by resultOf and put per-call inputs into params
 * first. Several tests call the same processor twice, first for the success branch and then for
 * the error branch, on a fresh result each time. The cache entries checked here are the ones the
 * push-approval and polling pre-processors read in the other test classes.
 */
package com.fendenor.postprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenor.HostTest;
import com.fendenor.java.updateCustomerStatusToActive;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

class PostProcessorsTest extends HostTest {

	@Test
	void customOrchestrationCachesTheAccessToken() throws Exception {
		result = resultOf("{'access_token': 'tok-1'}");
		// assertSame requires the processor to hand back the very Result it was given, not a copy.
		assertSame(result, post(new CustomOrchestrationServicePostProcessor()));
		// Cached under the fixed key access_token, the key pollingPreProcessor reads in
		// PreProcessorsTest.
		assertEquals("tok-1", cached("access_token"));
	}

	@Test
	void resetPasswordAnswersTheActivationCodeErrorOnlyOnABackendError() throws Exception {
		// The fixture's empty Result has no errCode, so no errmsg is expected; only the errCode
		// 1001 result below triggers the message.
		post(new SCAOrchResetPasswordPostProcessor());
		assertNull(result.getParamValueByName("errmsg"));
		result = resultOf("{'errCode': '1001'}");
		post(new SCAOrchResetPasswordPostProcessor());
		assertEquals("Unable to send activation code.", result.getParamValueByName("errmsg"));
	}

	@Test
	void resetPasswordOrchestrationAnswersTheAccountRecoveryPage() throws Exception {
		result = resultOf("{'tokenId': 't-1'}");
		assertSame(result, post(new ResetPasswordOrchPostProcessor()));
		// Built from the auth-server property auth.local, port 8006 and the tokenId t-1 of the
		// result.
		assertEquals("https://auth.local:8006/relid/authserver/account-recovery-credential?token=t-1",
				result.getParamValueByName("url"));
	}

	@Test
	void deviceUpdateReportsSuccessOrTheBackendError() throws Exception {
		// The empty fixture Result with the default status 200 counts as a successful update.
		post(new deviceUpdatePostProcessor());
		assertEquals("0", result.getParamValueByName("opstatus"));
		assertEquals("Succesful", result.getParamValueByName("UpdateDevice"));

		result = resultOf("{'error': 'not_found', 'message': 'No such device'}");
		// The error branch takes its status from the response, so 404 is set before the call and
		// echoed back as httpStatusCode.
		response.setStatusCode(404);
		post(new deviceUpdatePostProcessor());
		assertEquals("No such device", result.getParamValueByName("error_message"));
		assertEquals("404", result.getParamValueByName("httpStatusCode"));
		assertNull(result.getParamValueByName("UpdateDevice"));
	}

	@Test
	void fetchAccessTokenKeepsTheErrorOrTheToken() throws Exception {
		result = resultOf("{'error': 'invalid_client'}");
		post(new fetchAccessTokenPostProcessor());
		assertEquals("invalid_client", result.getParamValueByName("error"));
		result = resultOf("{'access_token': 'tok-2'}");
		post(new fetchAccessTokenPostProcessor());
		assertEquals("tok-2", result.getParamValueByName("access_token"));
	}

	@Test
	void getDevicesListsEachDeviceWithItsRegistrationDate() throws Exception {
		// The second device has no registeredOn, so its record must carry none rather than a
		// converted value.
		result = resultOf("{'responseList': [{'id': 'd1', 'status': 'ACTIVE', 'friendlyName': 'Phone',"
				+ " 'registeredOn': '1765000000000'}, {'id': 'd2', 'status': 'BLOCKED', 'friendlyName': 'Tablet'}]}");
		post(new getDevicesPostProcessor());
		Record first = result.getAllDatasets().get(0).getRecord(0);
		assertEquals("devices", result.getAllDatasets().get(0).getId());
		assertEquals("Phone", first.getParamValueByName("friendlyName"));
		// registeredOn is read as epoch milliseconds and expected as Date.toString of that
		// instant, so the text follows the JVM's default time zone.
		assertEquals(new Date(1765000000000L).toString(), first.getParamValueByName("registeredOn"));
		Record second = result.getAllDatasets().get(0).getRecord(1);
		assertEquals("d2", second.getParamValueByName("id"));
		assertEquals("BLOCKED", second.getParamValueByName("status"));
		assertNull(second.getParamValueByName("registeredOn"));
	}

	@Test
	void getNotificationCachesThePushForTheServiceKey() throws Exception {
		result = resultOf("{'notification_uuid': 'push-1'}");
		params.put("msg_id", "msg-1");
		params.put("serviceKey", "key-1");
		params.put("serviceName", "LOCK_CARD");
		post(new getNotificationPostProcessor());
		// msg_id is tied to the marker CB_NOTIF_TOKEN, and serviceKey to a JSON pairing the push
		// id with the service name.
		assertEquals("CB_NOTIF_TOKEN", cached("msg-1"));
		assertEquals("{\"auth_req_id\":\"push-1\",\"serviceName\":\"LOCK_CARD\"}", cached("key-1"));

		// nothing is kept without a signed-in user
		SERVER.getResultCache().getEntries().clear();
		// Removing only UserName is enough; the rest of the identity stays in place.
		SERVER.getIdentityHandler().getUserAttributes().remove("UserName");
		post(new getNotificationPostProcessor());
		assertTrue(SERVER.getResultCache().getEntries().isEmpty());
	}

	@Test
	void getUserStatusAnswersTheStatusOrTheError() throws Exception {
		result = resultOf("{'user_status': 'ACTIVE'}");
		assertSame(result, post(new getUserStatusPostProcessor()));
		assertEquals("ACTIVE", result.getParamValueByName("user_status"));
		result = resultOf("{'error': 'unknown user'}");
		assertSame(result, post(new getUserStatusPostProcessor()));
		assertEquals("unknown user", result.getParamValueByName("error"));
	}

	@Test
	void pollingCachesTheApprovalUnderThePush() throws Exception {
		result = resultOf("{'action_response': 'Approve', 'status': 'UPDATED'}");
		params.put("notification_uuid", "push-2");
		post(new pollingPostProcessor());
		// The push id comes from the request's notification_uuid, not from the result.
		assertEquals("push-2", result.getParamValueByName("auth_req_id"));
		// Only action_response is kept, renamed clientapprovalstatus; status UPDATED is dropped.
		// This entry is what the second call of an approval reads in PushApprovalTest.
		assertEquals("{\"clientapprovalstatus\":\"Approve\"}", cached("push-2"));
	}

	@Test
	void verifyExtCodeAnswersTheResponseCode() throws Exception {
		// A body with status and error gives responseCode 1 and copies error into errorMessage;
		// the body with only message below gives 0.
		result = resultOf("{'status': '409', 'error': 'code already used'}");
		post(new verifyExtCodePostProcessor());
		assertEquals("1", result.getParamValueByName("responseCode"));
		assertEquals("code already used", result.getParamValueByName("errorMessage"));
		result = resultOf("{'message': 'verified'}");
		post(new verifyExtCodePostProcessor());
		assertEquals("0", result.getParamValueByName("responseCode"));
	}

	@Test
	void updateCustomerStatusToActiveInvokesTheProductService() throws Exception {
		// invoke takes its inputs as an Object array whose second element is the parameter map;
		// the first is left null here.
		Object[] inputs = { null, Collections.singletonMap("userName", "alice") };
		answer("dbpProductServices", "UpdateCustomerStatusToActive", "{'opstatus': '0'}");
		Result answered = (Result) new updateCustomerStatusToActive().invoke("update", inputs, request, response);
		// result holds a fixed text, not data from the product service.
		assertEquals("No exception occured", answered.getParamValueByName("result"));
		assertEquals("alice", invoked(0).getInputs().get("userName"));

		// Registering the same operation again with a throwing handler drives the failure branch;
		// the exception does not leave invoke and becomes the text checked below.
		SERVER.addService("dbpProductServices", "UpdateCustomerStatusToActive", (in, headers) -> {
			throw new IllegalStateException("backend down");
		});
		answered = (Result) new updateCustomerStatusToActive().invoke("update", inputs, request, response);
		assertEquals("exception occured", answered.getParamValueByName("result"));
	}
}
