package com.vector.licensing.client;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts for the user, read from the bundle com/vector/licensing/client/messages.properties.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.vector.licensing.client.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {}

	/**
	 * A key missing from the bundle comes back marked as "!key!" instead of throwing.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
