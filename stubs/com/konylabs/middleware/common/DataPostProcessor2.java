package com.konylabs.middleware.common;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

/**
 * Stand-in of the Fabric middleware API (the server can't be had here): a post-processor gets the
 * backend's result and returns what the service answers.
 */
public interface DataPostProcessor2 {
	Object execute(Result result, DataControllerRequest request, DataControllerResponse response) throws Exception;
}
