package com.kony.utils;

import com.nimbusds.jwt.JWTParser;

import java.text.ParseException;

/**
 * Stand-in of the Fabric server's token utility (the server can't be had here): reads a claim of
 * the identity token, a JWT that the server issued and has already checked.
 */
public class TokenUtils {

	private final String token;

	public TokenUtils(String token) {
		this.token = token;
	}

	/** The claim's value, or null without a token, a readable one or that claim. */
	public String getValue(String claim) {
		if (token == null) {
			return null;
		}
		try {
			Object value = JWTParser.parse(token).getJWTClaimsSet().getClaim(claim);
			return value == null ? null : value.toString();
		} catch (ParseException e) {
			return null;
		}
	}
}
