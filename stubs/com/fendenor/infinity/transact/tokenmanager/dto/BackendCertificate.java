/*
 * Holds a backend's key material, key id and signing algorithm, which starts as RS256 until set.
 */
package com.fendenor.infinity.transact.tokenmanager.dto;

import com.nimbusds.jose.JWSAlgorithm;

/**
 * Small replacement of the product's token manager library (not to be had here): a backend's
 * signing certificate.
 */
public class BackendCertificate {

	private String backendName;
	private String certificatePrivateKey;
	private String certificatePublicKey;
	private String certificateEncryptionKey;
	private String getPublicKeyServiceURL;
	private String id;
	private JWSAlgorithm jwsAlgorithm = JWSAlgorithm.RS256;

	public void setBackendName(String backendName) {
		this.backendName = backendName;
	}

	public String getCertificatePrivateKey() {
		return certificatePrivateKey;
	}

	public void setCertificatePrivateKey(String certificatePrivateKey) {
		this.certificatePrivateKey = certificatePrivateKey;
	}

	public void setCertificatePublicKey(String certificatePublicKey) {
		this.certificatePublicKey = certificatePublicKey;
	}

	public void setCertificateEncryptionKey(String certificateEncryptionKey) {
		this.certificateEncryptionKey = certificateEncryptionKey;
	}

	public void setGetPublicKeyServiceURL(String getPublicKeyServiceURL) {
		this.getPublicKeyServiceURL = getPublicKeyServiceURL;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public JWSAlgorithm getJwsAlgorithm() {
		return jwsAlgorithm;
	}

	public void setJwsAlgorithm(JWSAlgorithm jwsAlgorithm) {
		this.jwsAlgorithm = jwsAlgorithm;
	}
}
