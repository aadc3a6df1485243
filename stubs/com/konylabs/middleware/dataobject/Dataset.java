package com.konylabs.middleware.dataobject;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the Fabric middleware API (the server can't be had here): a named list of records. */
public class Dataset {

	private final String id;
	private final List<Record> records = new ArrayList<>();

	public Dataset(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void addRecord(Record record) {
		records.add(record);
	}

	public Record getRecord(int index) {
		return records.get(index);
	}

	public JsonArray toJson() {
		JsonArray array = new JsonArray();
		for (Record record : records) {
			array.add(record.toJson());
		}
		return array;
	}
}
