package com.konylabs.middleware.common;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;

/**
 * Stand-in of the Fabric middleware API (the server can't be had here): a Java service; the
 * server hands the operation's inputs in inputArray[1].
 */
public interface JavaService2 {
	Object invoke(String methodID, Object[] inputArray, DataControllerRequest request, DataControllerResponse response)
			throws Exception;
}
