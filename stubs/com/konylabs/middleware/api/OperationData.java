package com.konylabs.middleware.api;

/** Stand-in of the Fabric middleware API (the server can't be had here): which operation of which service. */
public class OperationData {

	private final String serviceId;
	private final String operationId;

	private OperationData(String serviceId, String operationId) {
		this.serviceId = serviceId;
		this.operationId = operationId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getOperationId() {
		return operationId;
	}

	public static class Builder {
		private String serviceId;
		private String operationId;

		public Builder withServiceId(String serviceId) {
			this.serviceId = serviceId;
			return this;
		}

		public Builder withOperationId(String operationId) {
			this.operationId = operationId;
			return this;
		}

		public OperationData build() {
			return new OperationData(serviceId, operationId);
		}
	}
}
