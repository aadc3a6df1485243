package com.konylabs.middleware.dataobject;

/**
 * Stand-in of the Fabric middleware API (the server can't be had here): what a service answers,
 * with the records' members and the server's error and status params.
 */
public class Result extends Record {

	public void addErrMsgParam(String message) {
		addStringParam("errmsg", message);
	}

	public void addHttpStatusCodeParam(int statusCode) {
		addIntParam("httpStatusCode", statusCode);
	}
}
