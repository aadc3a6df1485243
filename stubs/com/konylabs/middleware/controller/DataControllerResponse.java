package com.konylabs.middleware.controller;

/**
 * Stand-in of the Fabric middleware API (the server can't be had here): the HTTP status and body
 * of a service's answer.
 */
public class DataControllerResponse {

	private int statusCode;
	private String response;

	public DataControllerResponse(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
