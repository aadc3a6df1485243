/*
 * Java service that reads a user name from the second input element and asks the
 * dbpProductServices integration service to run UpdateCustomerStatusToActive for it. The outcome
 * is reported only through a "result" string parameter, never by throwing or by an error code.
 */
package com.fendenor.java;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.util.FabricServiceExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class updateCustomerStatusToActive implements JavaService2 {

	private static final Logger LOG = LoggerFactory.getLogger(updateCustomerStatusToActive.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {

		Result result = new Result();
		
		// Expects inputArray[1] to be a Map; a missing key or a null value gives null, not the
		// text "null".
		String username = Objects.toString(((Map<?, ?>) inputArray[1]).get("userName"),null);
		
		LOG.debug("Username = {}", String.valueOf(username));
		LOG.error("Username = {}", String.valueOf(username));
		// A blank or absent user name skips the call, so the returned Result then has no "result"
		// parameter at all.
		if(StringUtils.isNotBlank(username))
		{
			Map<String, Object> requestParamMap = new HashMap<>();
			
			requestParamMap.put("userName", username);
			
			try{
				FabricServiceExecutor.invokeService("dbpProductServices", "UpdateCustomerStatusToActive", requestParamMap, null, dataControllerRequest, false);
				result.addStringParam("result", "No exception occured");
			}	
			catch(Exception e)
			{
				// Any failure of the service call is caught and logged here, and the caller sees
				// only the "exception occured" text.
				LOG.error("Error occured in updating customer status", e);
				result.addStringParam("result", "exception occured");
			}
			
		}
		return result;
	}

}
