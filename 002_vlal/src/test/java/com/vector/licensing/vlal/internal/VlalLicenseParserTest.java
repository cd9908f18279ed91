/*
 * Checks how the parser turns one item's protected data, extended data, expiry date and named user
 * into a LicenseInfo. Each test builds items with the item helper and changes one input at a time.
 * The parser keeps its expiry window and required user as settings between calls.
 */
package com.vector.licensing.vlal.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vector.licensing.vlal.LicenseInfo;
import com.vector.licensing.vlal.LicenseModel;
import com.vector.licensing.vlal.LicenseType;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

class VlalLicenseParserTest {

	private final VlalLicenseParser parser = new VlalLicenseParser();

	/** Protected data with the given characters at byte 2 (perpetual), 16 (type) and 33 (model), cut to length. */
	private static WibuLicenseItem item(char perpetual, char type, char model, int length) {
		WibuLicenseItem item = new WibuLicenseItem();
		String prot = "00" + perpetual + "0".repeat(13) + type + "0".repeat(16) + model;
		// Cutting the string removes fields from the end: 34 keeps all three, 33 drops the model,
		// 16 drops type and model, and 2 drops even the perpetual byte.
		item.protData = prot.substring(0, length).getBytes(StandardCharsets.ISO_8859_1);
		// The expiry is 1000 days ahead, so only tests that change the date see the item expire.
		item.expirationDate = Date.from(Instant.now().plus(Duration.ofDays(1000)));
		return item;
	}

	@Test
	void protectedDataGivesPerpetualTypeAndModel() {
		// Digit 1 at byte 2 reads as perpetual, type 2 as SERVER and model 3 as ACADEMIC. A
		// missing field gives null for type or model and false for perpetual, and digit 2 at byte
		// 2 is not perpetual.
		LicenseInfo full = parser.parseWibuLicense(item('1', '2', '3', 34));
		assertTrue(full.isPerpetual());
		assertEquals(LicenseType.SERVER, full.getLicenseType());
		assertEquals(LicenseModel.ACADEMIC, full.getLicenseModel());

		LicenseInfo noModel = parser.parseWibuLicense(item('2', '4', '0', 33));
		assertFalse(noModel.isPerpetual());
		assertEquals(LicenseType.NAMED_USER_CAL, noModel.getLicenseType());
		assertNull(noModel.getLicenseModel());

		LicenseInfo noType = parser.parseWibuLicense(item('1', '0', '0', 16));
		assertTrue(noType.isPerpetual());
		assertNull(noType.getLicenseType());

		assertFalse(parser.parseWibuLicense(item('1', '0', '0', 2)).isPerpetual());
	}

	@Test
	void licenceIdIsBigEndianUnsigned() {
		// Without ext0 the id is 0. Bytes are read big-endian, so 00 00 30 39 gives 0x3039 =
		// 12345. FF 80 gives 65408 rather than a negative value, so the bytes are taken as
		// unsigned.
		WibuLicenseItem item = item('0', '0', '0', 34);
		assertEquals(0, parser.parseWibuLicense(item).getLicenseId());
		item.extProtData0 = new byte[] { 0x00, 0x00, 0x30, 0x39 };
		assertEquals(12345, parser.parseWibuLicense(item).getLicenseId());
		item.extProtData0 = new byte[] { (byte) 0xFF, (byte) 0x80 };
		assertEquals(0xFF80, parser.parseWibuLicense(item).getLicenseId());
	}

	@Test
	void expiryFlagsFollowNowAndDaysExpiresSoon() {
		// With a 10-day window, a date one minute in the past is both expired and soon. Ten days
		// less a minute is only soon, and ten days plus a minute is neither.
		parser.setDaysExpiresSoon(10);
		WibuLicenseItem item = item('0', '0', '0', 34);
		Instant now = Instant.now();
		item.expirationDate = Date.from(now.minusSeconds(60));
		LicenseInfo expired = parser.parseWibuLicense(item);
		assertTrue(expired.isExpired());
		assertTrue(expired.isExpiresSoon());

		item.expirationDate = Date.from(now.plus(Duration.ofDays(10)).minusSeconds(60));
		LicenseInfo soon = parser.parseWibuLicense(item);
		assertFalse(soon.isExpired());
		assertTrue(soon.isExpiresSoon());

		item.expirationDate = Date.from(now.plus(Duration.ofDays(10)).plusSeconds(60));
		LicenseInfo later = parser.parseWibuLicense(item);
		assertFalse(later.isExpired());
		assertFalse(later.isExpiresSoon());
	}

	@Test
	void namedUserMarkedOnlyForNamedTypesWithSameNonBlankUser() {
		WibuLicenseItem named = item('0', '1', '0', 34);
		WibuLicenseItem namedCal = item('0', '4', '0', 34);
		WibuLicenseItem device = item('0', '0', '0', 34);
		named.namedUser = namedCal.namedUser = device.namedUser = "alice";
		// Types 1 and 4 are marked when their user equals the required one; type 0 is never
		// marked. A different required name unmarks the item, and a blank user is not marked even
		// when it matches.
		parser.setRequiredNamedUser("alice");
		assertTrue(parser.parseWibuLicense(named).isNamedUser());
		assertTrue(parser.parseWibuLicense(namedCal).isNamedUser());
		assertFalse(parser.parseWibuLicense(device).isNamedUser());

		parser.setRequiredNamedUser("bob");
		assertFalse(parser.parseWibuLicense(named).isNamedUser());

		named.namedUser = " ";
		parser.setRequiredNamedUser(" ");
		assertFalse(parser.parseWibuLicense(named).isNamedUser());
	}
}
