package com.vector.licensing.client.licenses.repo;

import java.util.ResourceBundle;

class Endpoints {
	private static final String ENV_BASE_URL = "VLS_ADDRESS";
	private static final String BUNDLE_NAME = "endpoints";
	/**
	 * Loaded on first use of the class. A missing bundle makes class initialisation fail.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Endpoints() {}

	/**
	 * Gets the base URL used to prefix any endpoint call. First looks for an 
	 * environment variable called "{@value #ENV_BASE_URL}" and if not present 
	 * resorts to the entry found under "base" in {@value #BUNDLE_NAME}. 
	 * @return The base URL.
	 */
	public static String getBase() {
		String baseFromEnv = System.getenv(ENV_BASE_URL);
		// Any set variable wins over the bundle, even an empty one.
		if (baseFromEnv != null) {
			return baseFromEnv;
		}
		return RESOURCE_BUNDLE.getString("base");
	}
	
	public static String getEndpoint(String key) {
		// Throws MissingResourceException for a key that is not in the bundle.
		return RESOURCE_BUNDLE.getString(key);
	}
}
