package host;

import com.fendenor.dbx.product.utils.ThreadExecutor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.kony.objectserviceutils.EventsDispatcher;
import com.konylabs.middleware.api.IdentityHandler;
import com.konylabs.middleware.api.ServiceRequest;
import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.api.ServicesManagerHelper;
import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;

import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minidev.json.JSONValue;

/**
 * The start: a short example that does the Fabric server's part (the server can't be had here).
 * It reads a JSON array of requests and, for each, creates the named processor class as a service
 * configuration would, hands it what the server would, calls it, waits for its background audit
 * task and prints what came back. The cache, server properties, service answers and signed-in
 * user carry from one request to the next, as in one running server.
 *
 * A request's keys: processor (class name); parameters, headers, attributes; result (the backend's
 * result for a post-processor) and statusCode; user (attributes, securityAttributes, firstName);
 * serverProperties; services ("serviceId/operationId": the result that operation answers, where
 * "${name}" stands for the call's input or header of that name).
 */
public class Start {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping()
			.create();

	public static void main(String[] args) throws Exception {
		try (Reader reader = new FileReader(args[0])) {
			for (JsonElement request : JsonParser.parseReader(reader).getAsJsonArray()) {
				System.out.println(GSON.toJson(run(request.getAsJsonObject())));
			}
		}
	}

	static JsonObject run(JsonObject request) throws Exception {
		ServicesManager servicesManager = ServicesManagerHelper.getServicesManager();
		configure(servicesManager, request);
		Map<String, String> parameters = new LinkedHashMap<>();
		strings(request.getAsJsonObject("parameters")).forEach((name, value) -> parameters.put(name, (String) value));
		DataControllerRequest dcRequest = new DataControllerRequest(parameters,
				strings(request.getAsJsonObject("headers")), strings(request.getAsJsonObject("attributes")));
		DataControllerResponse response = new DataControllerResponse(
				request.has("statusCode") ? request.get("statusCode").getAsInt() : 200);
		Result result = request.has("result") ? toResult(request.getAsJsonObject("result")) : new Result();
		HashMap<String, Object> inputMap = new HashMap<>(parameters);
		int invokedBefore = servicesManager.getInvokedServices().size();
		int eventsBefore = EventsDispatcher.getEvents().size();

		String processor = request.get("processor").getAsString();
		JsonObject out = new JsonObject();
		out.addProperty("processor", processor);
		try {
			Object instance = Class.forName(processor).getDeclaredConstructor().newInstance();
			Object returned;
			if (instance instanceof DataPreProcessor2) {
				returned = ((DataPreProcessor2) instance).execute(inputMap, dcRequest, response, result);
			} else if (instance instanceof DataPostProcessor2) {
				returned = ((DataPostProcessor2) instance).execute(result, dcRequest, response);
			} else {
				returned = ((JavaService2) instance).invoke(processor, new Object[] { null, parameters }, dcRequest,
						response);
			}
			out.add("returned", returned == result ? new JsonPrimitive("the result below")
					: returned instanceof Record ? ((Record) returned).toJson() : GSON.toJsonTree(returned));
		} catch (Exception e) {
			out.addProperty("exception", e.toString());
		}
		ThreadExecutor.getExecutor().awaitTasks();

		out.add("inputMap", GSON.toJsonTree(inputMap));
		out.add("parameters", GSON.toJsonTree(parameters));
		out.add("result", result.toJson());
		JsonObject responseJson = new JsonObject();
		responseJson.addProperty("statusCode", response.getStatusCode());
		responseJson.addProperty("body", response.getResponse());
		out.add("response", responseJson);
		out.add("cache", GSON.toJsonTree(servicesManager.getResultCache().getEntries()));
		JsonArray invoked = new JsonArray();
		for (ServiceRequest call : servicesManager.getInvokedServices().subList(invokedBefore,
				servicesManager.getInvokedServices().size())) {
			JsonObject callJson = new JsonObject();
			callJson.addProperty("service", call.getServiceId() + "/" + call.getOperationId());
			callJson.add("inputs", GSON.toJsonTree(call.getInputs()));
			callJson.add("headers", GSON.toJsonTree(call.getHeaders()));
			invoked.add(callJson);
		}
		out.add("invokedServices", invoked);
		out.add("auditEvents", GSON.toJsonTree(EventsDispatcher.getEvents().subList(eventsBefore,
				EventsDispatcher.getEvents().size())));
		return out;
	}

	private static void configure(ServicesManager servicesManager, JsonObject request) {
		strings(request.getAsJsonObject("serverProperties")).forEach((name, value) -> servicesManager
				.getConfigurableParametersHelper().setServerProperty(name, (String) value));
		strings(request.getAsJsonObject("services")).forEach((operation, answer) -> {
			String[] ids = operation.split("/", 2);
			servicesManager.addService(ids[0], ids[1], (inputs, headers) -> {
				String json = (String) answer;
				for (Map<String, Object> values : Arrays.asList(inputs, headers)) {
					for (Map.Entry<String, Object> value : values.entrySet()) {
						json = json.replace("\"${" + value.getKey() + "}\"",
								new JsonPrimitive(String.valueOf(value.getValue())).toString());
					}
				}
				return toResult(JsonParser.parseString(json).getAsJsonObject());
			});
		});
		JsonObject user = request.getAsJsonObject("user");
		if (user != null) {
			servicesManager.setIdentityHandler(new IdentityHandler(strings(user.getAsJsonObject("attributes")),
					strings(user.getAsJsonObject("securityAttributes")),
					user.has("firstName") ? user.get("firstName").getAsString() : null));
		}
	}

	/** A JSON object's values as strings; a value that is not a string stays in its JSON form. */
	private static Map<String, Object> strings(JsonObject json) {
		Map<String, Object> values = new LinkedHashMap<>();
		if (json != null) {
			json.entrySet().forEach(entry -> values.put(entry.getKey(), entry.getValue().isJsonPrimitive()
					? entry.getValue().getAsString() : entry.getValue().toString()));
		}
		return values;
	}

	/**
	 * A result as a backend gives it: a value becomes a param, an object a record of that id, and
	 * an array a param whose object value is the collection.
	 */
	public static Result toResult(JsonObject json) {
		Result result = new Result();
		fill(result, json);
		return result;
	}

	private static void fill(Record record, JsonObject json) {
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			JsonElement value = entry.getValue();
			if (value.isJsonObject()) {
				Record child = new Record(entry.getKey());
				fill(child, value.getAsJsonObject());
				record.addRecord(child);
			} else if (value.isJsonArray()) {
				Param param = new Param(entry.getKey(), value.toString());
				param.setObjectValue(JSONValue.parse(value.toString()));
				record.addParam(param);
			} else {
				record.addParam(entry.getKey(), value.isJsonNull() ? null : value.getAsString());
			}
		}
	}
}
