package com.fendenor.infinity.transact.tokenmanager.jwt;

import com.fendenor.infinity.transact.tokenmanager.config.BackendCertificateStore;
import com.fendenor.infinity.transact.tokenmanager.dto.BackendCertificate;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

/**
 * Small replacement of the product's token manager library (not to be had here): issues a backend
 * token signed with the private key (PKCS#8, Base64 or PEM) of the certificate registered for that
 * backend.
 */
public class TokenGenerator {

	public static String generateAuthToken(String backendName, String issuer, String userType, String userId,
			String scope, long expiryInMilliseconds, boolean isRefreshToken) throws Exception {
		BackendCertificate certificate = BackendCertificateStore.getBackendCertificate(backendName);
		String key = certificate.getCertificatePrivateKey().replaceAll("-----[A-Z ]+-----|\\s", "");
		PrivateKey privateKey = KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
		Date now = new Date();
		JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer(issuer).subject(userId).claim("userType", userType)
				.claim("scope", scope).issueTime(now).expirationTime(new Date(now.getTime() + expiryInMilliseconds))
				.build();
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(certificate.getJwsAlgorithm()).keyID(certificate.getId())
				.build(), claims);
		jwt.sign(new RSASSASigner(privateKey));
		return jwt.serialize();
	}
}
