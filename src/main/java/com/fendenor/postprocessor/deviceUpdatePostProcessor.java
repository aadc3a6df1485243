/*
 * Post-processor that normalizes a device-update response by HTTP status. A 200 gets explicit
 * success fields; any other status copies the backend's message into error_message, together with
 * the actual status code.
 */
package com.fendenor.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class deviceUpdatePostProcessor implements DataPostProcessor2 {
	private static final Logger LOG = LoggerFactory.getLogger(deviceUpdatePostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {

		// Success is decided only by the response status code, not by any field in the result
		// body.
		if (dataControllerResponse.getStatusCode() == HttpStatus.SC_OK) {
			result.addIntParam("httpStatusCode",HttpStatus.SC_OK);
			// Setting opstatus to 0 marks the call as succeeded for the client.
			result.addIntParam("opstatus",0);
			result.addParam("UpdateDevice", "Succesful");
			LOG.debug("device update succesful");
		} else {
			String error = result.getParamValueByName("error");
			String errorMessage = result.getParamValueByName("message");
			result.addParam("error_message", errorMessage);
			// The failing status, for example 404, is passed through in httpStatusCode; opstatus
			// is not set on this path.
			result.addIntParam("httpStatusCode", dataControllerResponse.getStatusCode());
			LOG.error("error while updating device " + error + " with error message " + errorMessage);
			LOG.debug("error while updating device " + error + " with error message " + errorMessage);
		}

		return result;

	}

}
