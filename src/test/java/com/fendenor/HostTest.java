/*
 * Base for the processor tests. Each test gets fresh params, headers and attributes behind one
 * DataControllerRequest, a response with status 200, an empty Result and an empty inputMap. The
 * server behind SERVER is static and outlives tests, so resetServer waits for background work,
 * clears the cache, call log and events, signs the default user in and sets the server properties
 * before each test. answer registers canned backend replies, pre and post run a processor on the
 * shared fields, and cached, invoked and events read back what it left behind.
 */
package com.fendenor;

import com.fendenor.dbx.product.utils.ThreadExecutor;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kony.objectserviceutils.EventsDispatcher;
import com.konylabs.middleware.api.IdentityHandler;
import com.konylabs.middleware.api.ServiceRequest;
import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.api.ServicesManagerHelper;
import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import host.Start;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

/** Calls a processor as the server does, through the stand-in host of stubs/, one request a test. */
public abstract class HostTest {

	/**
	 * One server for the whole run, so its cache, call log, identity and properties must be reset
	 * per test rather than rebuilt.
	 */
	protected static final ServicesManager SERVER = ServicesManagerHelper.getServicesManager();
	/**
	 * The reporting parameters of the desktop channel, kept URL-encoded as the
	 * X-Kony-ReportingParams header carries them.
	 */
	protected static final String DESKTOP = "%7B%22chnl%22%3A%22desktop%22%7D";

	protected Map<String, String> params = new HashMap<>();
	protected Map<String, Object> headers = new HashMap<>();
	protected Map<String, Object> attributes = new HashMap<>();
	/**
	 * Tests put into params, headers and attributes after this request is built and expect the
	 * processor to see those entries.
	 */
	protected DataControllerRequest request = new DataControllerRequest(params, headers, attributes);
	protected DataControllerResponse response = new DataControllerResponse(200);
	protected Result result = new Result();
	/**
	 * Passed to pre processors only; post passes just result, which tests often replace through
	 * resultOf before the call.
	 */
	protected HashMap<String, Object> inputMap = new HashMap<>();

	@BeforeEach
	void resetServer() throws Exception {
		// Waits before clearing, so that a background task left by the previous test cannot write
		// into the cache or event list after they are emptied.
		ThreadExecutor.getExecutor().awaitTasks();
		SERVER.getResultCache().getEntries().clear();
		SERVER.getInvokedServices().clear();
		EventsDispatcher.getEvents().clear();
		// Every test starts as this user, whose user_id id-alice, session token and name
		// First-alice appear in expected values.
		signIn("alice");
		// The expected values depend on these: client id web with secret secret form the Basic
		// header, auth.local builds the auth-server URLs, 300 becomes expires_in and app-key goes
		// into X-Kony-App-Key.
		for (String[] property : new String[][] { { "SCA_CLIENT_ID", "web" }, { "SCA_CLIENT_SECRET", "secret" },
				{ "UNIKEN_ENTERPRISE_ID", "bank" }, { "SCA_UNIKEN_PUSH_EXPIRY_IN_SECONDS", "300" },
				{ "UNIKEN_AUTHSERVER_URL", "auth.local" }, { "DBP_CORE_APPKEY", "app-key" } }) {
			SERVER.getConfigurableParametersHelper().setServerProperty(property[0], property[1]);
		}
	}

	protected void signIn(String userName) {
		Map<String, Object> user = new HashMap<>();
		user.put("UserName", userName);
		user.put("user_id", "id-" + userName);
		Map<String, Object> security = new HashMap<>();
		security.put("session_token", "session-" + userName);
		// Replaces the whole identity, so a second signIn within a test switches the user for the
		// later calls.
		SERVER.setIdentityHandler(new IdentityHandler(user, security, "First-" + userName));
	}

	/** The identity token that the server puts in X-Kony-Authorization for this customer. */
	protected void identityToken(String customerId) {
		// An unsigned PlainJWT with only the _prov_userid claim set.
		headers.put("X-Kony-Authorization",
				new PlainJWT(new JWTClaimsSet.Builder().claim("_prov_userid", customerId).build()).serialize());
	}

	protected void answer(String service, String operation, String json) {
		// Every call of the service parses the JSON anew; Gson's JsonParser.parseString is
		// lenient, which lets tests write single quotes. Tests rely on a later registration for
		// the same pair taking over.
		SERVER.addService(service, operation, (inputs, headers) -> Start.toResult(JsonParser.parseString(json)
				.getAsJsonObject()));
	}

	protected Result resultOf(String json) {
		return Start.toResult(JsonParser.parseString(json).getAsJsonObject());
	}

	protected boolean pre(DataPreProcessor2 processor) throws Exception {
		return processor.execute(inputMap, request, response, result);
	}

	protected Object post(DataPostProcessor2 processor) throws Exception {
		return processor.execute(result, request, response);
	}

	protected Object cached(String key) {
		return SERVER.getResultCache().retrieveFromCache(key);
	}

	/**
	 * Counts every service call since resetServer cleared the log, in the order the processors
	 * made them.
	 */
	protected ServiceRequest invoked(int index) {
		return SERVER.getInvokedServices().get(index);
	}

	/** The audit events, once the background tasks have run. */
	protected List<JsonObject> events() throws Exception {
		// Events are dispatched from background tasks, so reading the list before awaiting them
		// may miss some.
		ThreadExecutor.getExecutor().awaitTasks();
		return EventsDispatcher.getEvents();
	}
}
