package com.fendenor.sca.util;

import com.konylabs.middleware.api.OperationData;
import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.api.ServicesManagerHelper;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.dataobject.Result;

import java.util.Map;

/**
 * Invokes an operation of another integration service of the same server.
 */
public class FabricServiceExecutor {

	/**
	 * Returns the operation's result. Inputs, headers and request may each be null; without a
	 * request the server's own services manager makes the call. Every caller passes false as
	 * isPassThrough, and no other mode is implemented.
	 */
	public static Result invokeService(String serviceId, String operationId, Map<String, Object> inputs,
			Map<String, Object> headers, DataControllerRequest request, boolean isPassThrough) throws Exception {
		ServicesManager servicesManager = request != null ? request.getServicesManager()
				: ServicesManagerHelper.getServicesManager();
		OperationData operationData = servicesManager.getOperationDataBuilder().withServiceId(serviceId)
				.withOperationId(operationId).build();
		return servicesManager.getRequestBuilder(operationData).withInputs(inputs).withHeaders(headers)
				.withDCRRequest(request).build().invokeServiceAndGetResult();
	}
}
