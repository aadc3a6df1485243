package com.konylabs.middleware.dataobject;

/**
 * Stand-in of the Fabric middleware API (the server can't be had here): a named value of a
 * result or record. Its object value is the value itself unless a structured one is set, as for a
 * collection that a backend returned.
 */
public class Param {

	private final String name;
	private final String value;
	private final String type;
	private Object objectValue;

	public Param(String name, String value) {
		this(name, value, "string");
	}

	public Param(String name, String value, String type) {
		this.name = name;
		this.value = value;
		this.type = type;
		this.objectValue = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	public Object getObjectValue() {
		return objectValue;
	}

	public void setObjectValue(Object objectValue) {
		this.objectValue = objectValue;
	}
}
