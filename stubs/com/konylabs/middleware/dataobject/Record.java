/*
 * Holds params keyed by name, child records keyed by id, and datasets in order, so a repeated name
 * or id replaces the earlier entry. toJson writes params, then records, then datasets, typing int
 * and boolean params and parsing structured values as JSON.
 */
package com.konylabs.middleware.dataobject;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the Fabric middleware API (the server can't be had here): params, records and
 * datasets under an id. toString gives them as JSON: a param as its value, a record as an object,
 * a dataset as an array.
 */
public class Record {

	private String id;
	private final Map<String, Param> params = new LinkedHashMap<>();
	private final Map<String, Record> records = new LinkedHashMap<>();
	private final List<Dataset> datasets = new ArrayList<>();

	public Record() {
	}

	public Record(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void addParam(Param param) {
		params.put(param.getName(), param);
	}

	public void addParam(String name, String value) {
		addParam(new Param(name, value));
	}

	public void addStringParam(String name, String value) {
		addParam(new Param(name, value));
	}

	public void addIntParam(String name, int value) {
		addParam(new Param(name, String.valueOf(value), "int"));
	}

	public void addIntParam(String name, String value) {
		addParam(new Param(name, value, "int"));
	}

	public Param getParamByName(String name) {
		return params.get(name);
	}

	public String getParamValueByName(String name) {
		Param param = params.get(name);
		return param == null ? null : param.getValue();
	}

	public void addRecord(Record record) {
		records.put(record.getId(), record);
	}

	public Record getRecordById(String id) {
		return records.get(id);
	}

	public void addDataset(Dataset dataset) {
		datasets.add(dataset);
	}

	public List<Dataset> getAllDatasets() {
		return datasets;
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		for (Param param : params.values()) {
			Object object = param.getObjectValue();
			String value = param.getValue();
			if (value == null) {
				json.add(param.getName(), null);
			} else if (object != value) {
				json.add(param.getName(), JsonParser.parseString(value));
			} else if ("int".equals(param.getType()) && value.matches("-?\\d+")) {
				json.add(param.getName(), new JsonPrimitive(Long.parseLong(value)));
			} else if ("boolean".equals(param.getType())) {
				json.add(param.getName(), new JsonPrimitive(Boolean.parseBoolean(value)));
			} else {
				json.add(param.getName(), new JsonPrimitive(value));
			}
		}
		for (Record record : records.values()) {
			json.add(record.getId(), record.toJson());
		}
		for (Dataset dataset : datasets) {
			json.add(dataset.getId(), dataset.toJson());
		}
		return json;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}
}
