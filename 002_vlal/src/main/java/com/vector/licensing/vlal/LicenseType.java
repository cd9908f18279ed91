/*
 * License types. fromInt maps 0 to 4 in declaration order and rejects any other value with
 * IllegalArgumentException.
 */
package com.vector.licensing.vlal;

public enum LicenseType {
	DEVICE,
	NAMED_USER,
	SERVER,
	DEVICE_CAL,
	NAMED_USER_CAL;
	
	public static LicenseType fromInt(int type) {
		switch(type) {
		case 0: return DEVICE;
		case 1: return NAMED_USER;
		case 2: return SERVER;
		case 3: return DEVICE_CAL;
		case 4: return NAMED_USER_CAL;
		default: throw new IllegalArgumentException("Unsupported license type: " + type);
		}
	}
}
