package com.fendenor.infinity.transact.tokenmanager.config;

import com.fendenor.infinity.transact.tokenmanager.dto.BackendCertificate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small replacement of the product's token manager library (not to be had here): the signing
 * certificates registered by backend name.
 */
public class BackendCertificateStore {

	private static final Map<String, BackendCertificate> CERTIFICATES = new ConcurrentHashMap<>();

	public static boolean isBackendCertificateRegistered(String backendName) {
		return CERTIFICATES.containsKey(backendName);
	}

	public static BackendCertificate getBackendCertificate(String backendName) {
		return CERTIFICATES.get(backendName);
	}

	public static void registerBackendCertificate(String backendName, BackendCertificate certificate) {
		CERTIFICATES.put(backendName, certificate);
	}

	public void removeBackendCertificate(String backendName) {
		CERTIFICATES.remove(backendName);
	}
}
