/*
 * Drives AuditEventUtil with the HostTest fixtures: each test sets the identity token and request
 * parameters, may answer SCAIntegrationService's getPayload, then triggers an audit event. It
 * reads back the dispatched events with events() and the service calls made with invoked(). For a
 * verified transfer, the fetched payload picks the subtype.
 */
package com.fendenor.sca.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenor.HostTest;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class AuditEventUtilTest extends HostTest {

	@Test
	void anMfaStepDispatchesItsEvent() throws Exception {
		identityToken("1000123");
		params.put("serviceName", "CHANGE_OLB_PASSWORD");
		AuditEventUtil.auditEventTrigger(request, response, result, "SID_EVENT_SUCCESS", "request");
		JsonObject event = events().get(0);
		assertEquals("CREDENTIAL_CHANGE", event.get("eventType").getAsString());
		assertEquals("PASSWORD_UPDATE_MFA", event.get("eventSubType").getAsString());
		assertEquals("SID_EVENT_SUCCESS", event.get("statusId").getAsString());
		assertEquals("1000123", event.get("customerId").getAsString());
		// The last trigger argument comes back as mfastate; the session id is not set in this
		// test, so it comes from the fixture.
		assertEquals("request", event.getAsJsonObject("payload").get("mfastate").getAsString());
		assertEquals("session-alice", event.getAsJsonObject("payload").get("sessionId").getAsString());
	}

	@Test
	void verifiedTransferIsRecurringScheduledOrOneTime() throws Exception {
		identityToken("1000123");
		params.put("serviceName", "INTER_BANK_ACCOUNT_FUND_TRANSFER_CREATE");
		params.put("serviceKey", "key-1");
		// Each row is frequency type, end date and expected subtype: Monthly with an end date is
		// recurring, Once without one is scheduled, and Monthly without one is one-time.
		String[][] cases = { { "Monthly", "2027-06-30", "RECURRING_OTHER_BANK_TRANSFER_MFA" },
				{ "Once", "", "SCHEDULED_OTHER_BANK_TRANSFER_MFA" },
				{ "Monthly", "", "ONETIME_OTHER_BANK_TRANSFER_MFA" } };
		for (String[] transfer : cases) {
			// The payload arrives as a JSON string nested inside the answer.
			answer("SCAIntegrationService", "getPayload", "{'payload': \"{'isScheduled': '1', 'frequencyType': '"
					+ transfer[0] + "', 'frequencyEndDate': '" + transfer[1] + "'}\"}");
			assertTrue(AuditEventUtil.auditEventTriggerThread(request, response, result, "SID_EVENT_SUCCESS",
					"verify"));
		}
		// a payload without the frequency keys, as for an immediate transfer
		answer("SCAIntegrationService", "getPayload", "{'payload': \"{'isScheduled': '0'}\"}");
		AuditEventUtil.auditEventTriggerThread(request, response, result, "SID_EVENT_SUCCESS", "verify");
		// Indexes line up because events are kept in trigger order, with the frequency-less
		// payload last.
		for (int i = 0; i < cases.length; i++) {
			assertEquals(cases[i][2], events().get(i).get("eventSubType").getAsString());
		}
		assertEquals("ONETIME_OTHER_BANK_TRANSFER_MFA", events().get(cases.length).get("eventSubType").getAsString());
		// The first getPayload call carries the serviceKey parameter and the token's customer as
		// userId.
		assertEquals("key-1", invoked(0).getInputs().get("serviceKey"));
		assertEquals("1000123", invoked(0).getInputs().get("userId"));
	}

	@Test
	void noEventWithoutCustomerOrKnownServiceName() throws Exception {
		// Without an identity token the trigger still returns true, but nothing is dispatched, as
		// the last assertion shows.
		params.put("serviceName", "LOCK_CARD");
		assertTrue(AuditEventUtil.auditEventTriggerThread(request, response, result, "SID_EVENT_SUCCESS", "request"));
		identityToken("1000123");
		// A customer with a service name that has no event gives true and no event; with no
		// service name at all, the trigger gives false.
		params.put("serviceName", "OPEN_ACCOUNT");
		assertTrue(AuditEventUtil.auditEventTriggerThread(request, response, result, "SID_EVENT_SUCCESS", "request"));
		params.remove("serviceName");
		assertFalse(AuditEventUtil.auditEventTriggerThread(request, response, result, "SID_EVENT_SUCCESS", "request"));
		assertTrue(events().isEmpty());
	}
}
