/*
 * Names each backend call by the service id and operation id that
 * FabricServiceExecutor.invokeService takes; the tests register answers under the same pairs.
 */
package com.fendenor.sca.util;

/**
 * Integration services and operations that the SCA services invoke.
 */
public enum ServicesConstant {

	CUSTOMERIDENTITYATTRIBUTESERVICE("dbpProductServices", "getCustomerIdentityAttributes"),
	BACKENDCERTIFICATESERVICE("dbxdb", "backendcertificate_get");

	private final String serviceName;
	private final String operationName;

	ServicesConstant(String serviceName, String operationName) {
		this.serviceName = serviceName;
		this.operationName = operationName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getOperationName() {
		return operationName;
	}
}
