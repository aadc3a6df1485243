package com.kony.objectserviceutils;

import com.google.gson.JsonObject;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in of the Fabric server's event channel (the server can't be had here): keeps each event
 * it is handed, in order, for whoever shows them.
 */
public class EventsDispatcher {

	private static final List<JsonObject> EVENTS = Collections.synchronizedList(new ArrayList<>());

	public static void dispatch(DataControllerRequest request, DataControllerResponse response, String eventType,
			String eventSubType, String producer, String statusId, String eventData, String customerId, String appId,
			JsonObject payload) {
		JsonObject event = new JsonObject();
		event.addProperty("eventType", eventType);
		event.addProperty("eventSubType", eventSubType);
		event.addProperty("producer", producer);
		event.addProperty("statusId", statusId);
		event.addProperty("eventData", eventData);
		event.addProperty("customerId", customerId);
		event.addProperty("appId", appId);
		event.add("payload", payload);
		EVENTS.add(event);
	}

	/** The events dispatched so far. */
	public static List<JsonObject> getEvents() {
		return EVENTS;
	}
}
