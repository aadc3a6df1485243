package com.konylabs.middleware.common;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;

/**
 * Stand-in of the Fabric middleware API (the server can't be had here): a pre-processor runs
 * before a service's backend call; returning false stops the request with the given result.
 */
public interface DataPreProcessor2 {
	boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response, Result result)
			throws Exception;
}
