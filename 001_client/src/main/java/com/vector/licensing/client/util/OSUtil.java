package com.vector.licensing.client.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * User and host of the running process.
 */
public class OSUtil {

	/**
	 * The name of the user running the process, from the system property "user.name".
	 */
	public static String getUsername() {
		return System.getProperty("user.name");
	}

	/**
	 * The host name of this machine. When it cannot be resolved, the environment variable
	 * HOSTNAME is used, or an empty string if that is not set.
	 */
	public static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return System.getenv().getOrDefault("HOSTNAME", "");
		}
	}
}
