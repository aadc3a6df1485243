package com.konylabs.middleware.api;

import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.registry.AppRegistryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * Stand-in of the Fabric middleware API (the server can't be had here): the server's cache,
 * signed-in identity, server properties and the invocation of other integration services. An
 * invoked operation is answered by what was registered for it with addService, handed the call's
 * inputs and headers; every call is recorded, and one with nothing registered fails as an unknown
 * service.
 */
public class ServicesManager {

	private final ResultCache resultCache = new ResultCache();
	private final ConfigurableParametersHelper configurableParametersHelper = new ConfigurableParametersHelper();
	private final Map<String, BiFunction<Map<String, Object>, Map<String, Object>, Result>> services = new ConcurrentHashMap<>();
	private final List<ServiceRequest> invokedServices = Collections.synchronizedList(new ArrayList<>());
	private IdentityHandler identityHandler = new IdentityHandler(new HashMap<>(), new HashMap<>(), null);

	public ResultCache getResultCache() {
		return resultCache;
	}

	public IdentityHandler getIdentityHandler() {
		return identityHandler;
	}

	public void setIdentityHandler(IdentityHandler identityHandler) {
		this.identityHandler = identityHandler;
	}

	public ConfigurableParametersHelper getConfigurableParametersHelper() {
		return configurableParametersHelper;
	}

	public OperationData.Builder getOperationDataBuilder() {
		return new OperationData.Builder();
	}

	public ServiceRequest.Builder getRequestBuilder(OperationData operationData) {
		return new ServiceRequest.Builder(this, operationData);
	}

	public void addService(String serviceId, String operationId,
			BiFunction<Map<String, Object>, Map<String, Object>, Result> answer) {
		services.put(serviceId + "/" + operationId, answer);
	}

	/** The calls made so far, in order. */
	public List<ServiceRequest> getInvokedServices() {
		return invokedServices;
	}

	Result invoke(ServiceRequest request) throws AppRegistryException {
		invokedServices.add(request);
		String key = request.getServiceId() + "/" + request.getOperationId();
		BiFunction<Map<String, Object>, Map<String, Object>, Result> answer = services.get(key);
		if (answer == null) {
			throw new AppRegistryException("Unknown service operation " + key);
		}
		return answer.apply(request.getInputs(), request.getHeaders());
	}
}
