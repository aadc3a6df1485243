package com.konylabs.middleware.api;

import java.util.Map;

/**
 * Stand-in of the Fabric middleware API (the server can't be had here): the signed-in user's
 * attributes, security attributes and profile (none without a first name).
 */
public class IdentityHandler {

	private final Map<String, Object> userAttributes;
	private final Map<String, Object> securityAttributes;
	private final UserProfile userProfile;

	public IdentityHandler(Map<String, Object> userAttributes, Map<String, Object> securityAttributes,
			String firstName) {
		this.userAttributes = userAttributes;
		this.securityAttributes = securityAttributes;
		this.userProfile = firstName == null ? null : new UserProfile(firstName);
	}

	public Map<String, Object> getUserAttributes() {
		return userAttributes;
	}

	public Map<String, Object> getSecurityAttributes() {
		return securityAttributes;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public static class UserProfile {
		private final String firstName;

		UserProfile(String firstName) {
			this.firstName = firstName;
		}

		public String getFirstName() {
			return firstName;
		}
	}
}
