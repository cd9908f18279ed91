/*
 * License models. fromInt maps 0 to 6 to the constants in declaration order and throws
 * IllegalArgumentException for any other value.
 */
package com.vector.licensing.vlal;

public enum LicenseModel {
	PERPETUAL,
	SUBSCRIPTION,
	EVALUATION,
	ACADEMIC,
	TRAINING,
	NONE,
	ELA_PROCESS_EVALUATION;
	
	public static LicenseModel fromInt(int model) {
		switch(model) {
		case 0: return PERPETUAL;
		case 1: return SUBSCRIPTION;
		case 2: return EVALUATION;
		case 3: return ACADEMIC;
		case 4: return TRAINING;
		case 5: return NONE;
		case 6: return ELA_PROCESS_EVALUATION;
		default: throw new IllegalArgumentException("Unsupported license model: " + model);
		}
	}

}
