/*
 * Carries one call to another integration service's operation, built through the nested builder a
 * services manager hands out; invoking it passes the request back to that manager.
 */
package com.konylabs.middleware.api;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.registry.AppRegistryException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the Fabric middleware API (the server can't be had here): a call of another
 * integration service's operation with its inputs and headers (empty when none are given).
 */
public class ServiceRequest {

	private final ServicesManager servicesManager;
	private final OperationData operationData;
	private final Map<String, Object> inputs;
	private final Map<String, Object> headers;

	private ServiceRequest(Builder builder) {
		this.servicesManager = builder.servicesManager;
		this.operationData = builder.operationData;
		this.inputs = builder.inputs == null ? new HashMap<>() : builder.inputs;
		this.headers = builder.headers == null ? new HashMap<>() : builder.headers;
	}

	public String getServiceId() {
		return operationData.getServiceId();
	}

	public String getOperationId() {
		return operationData.getOperationId();
	}

	public Map<String, Object> getInputs() {
		return inputs;
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}

	public Result invokeServiceAndGetResult() throws AppRegistryException {
		return servicesManager.invoke(this);
	}

	public static class Builder {
		private final ServicesManager servicesManager;
		private final OperationData operationData;
		private Map<String, Object> inputs;
		private Map<String, Object> headers;

		Builder(ServicesManager servicesManager, OperationData operationData) {
			this.servicesManager = servicesManager;
			this.operationData = operationData;
		}

		public Builder withInputs(Map<String, Object> inputs) {
			this.inputs = inputs;
			return this;
		}

		public Builder withHeaders(Map<String, Object> headers) {
			this.headers = headers;
			return this;
		}

		public Builder withDCRRequest(DataControllerRequest request) {
			return this;
		}

		public ServiceRequest build() {
			return new ServiceRequest(this);
		}
	}
}
