/*
 * Checks that fromInt maps each digit to its enum constant by position: 0 to 4 for licence types
 * and 0 to 6 for licence models. It also checks that fromInt throws IllegalArgumentException for
 * -1 and for the first value past each range.
 */
package com.vector.licensing.vlal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class LicenseEnumsTest {

	@Test
	void fromIntMapsDigitsAndRejectsOthers() {
		// The mapped lists are compared in order, so swapping any two constants fails the test.
		assertEquals(List.of(LicenseType.DEVICE, LicenseType.NAMED_USER, LicenseType.SERVER, LicenseType.DEVICE_CAL,
				LicenseType.NAMED_USER_CAL), IntStream.range(0, 5).mapToObj(LicenseType::fromInt).toList());
		assertEquals(List.of(LicenseModel.PERPETUAL, LicenseModel.SUBSCRIPTION, LicenseModel.EVALUATION, LicenseModel.ACADEMIC,
				LicenseModel.TRAINING, LicenseModel.NONE, LicenseModel.ELA_PROCESS_EVALUATION),
				IntStream.range(0, 7).mapToObj(LicenseModel::fromInt).toList());
		assertThrows(IllegalArgumentException.class, () -> LicenseType.fromInt(-1));
		assertThrows(IllegalArgumentException.class, () -> LicenseType.fromInt(5));
		assertThrows(IllegalArgumentException.class, () -> LicenseModel.fromInt(-1));
		assertThrows(IllegalArgumentException.class, () -> LicenseModel.fromInt(7));
	}
}
