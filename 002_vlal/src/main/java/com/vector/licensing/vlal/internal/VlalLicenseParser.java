/*
 * Converts one WibuLicenseItem into a VlalLicenseInfo. The expiry window and the required named
 * user are set on the parser first and apply to every item it parses. Flags are computed against
 * the current time.
 */
package com.vector.licensing.vlal.internal;

import com.vector.licensing.vlal.LicenseInfo;
import com.vector.licensing.vlal.LicenseModel;
import com.vector.licensing.vlal.LicenseType;

import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class VlalLicenseParser {
		
	/**
	 * With the defaults of 0 days and an empty name, only licenses that have already expired count
	 * as expiring soon, and no named-user license is ever matched.
	 */
	private int daysExpiresSoon;
	private String requiredNamedUser;
	
	public VlalLicenseParser() {
		daysExpiresSoon = 0;
		requiredNamedUser = "";
	}
	
	public void setDaysExpiresSoon(int daysExpiresSoon) {
		this.daysExpiresSoon = daysExpiresSoon;
	}

	public void setRequiredNamedUser(String requiredNamedUser) {
		this.requiredNamedUser = requiredNamedUser;
	}
	
	
	public LicenseInfo parseWibuLicense(WibuLicenseItem wibuLicense) {
		VlalLicenseInfo licenseInfo = new VlalLicenseInfo();
				
		try {
			String product = new String(wibuLicense.textData, "UTF-16LE");
			licenseInfo.setProduct(product);
		} catch (UnsupportedEncodingException t) {
			// There is no product
		}

		try {
			String licenseText = new String(wibuLicense.extProtData250, "UTF-8");
			licenseInfo.setLicenseText(licenseText);
		} catch (UnsupportedEncodingException t) {
			// No license text available
		}
	
		licenseInfo.setProductCode(wibuLicense.productCode);
		
		// Byte 2 equal to ASCII '1' means perpetual. A buffer shorter than 3 bytes leaves the flag
		// false.
		if (wibuLicense.protData.length >= 3) {
			if (wibuLicense.protData[2] == (byte)0x31) {
				licenseInfo.setIsPerpetual(true);
			}
			else {
				licenseInfo.setIsPerpetual(false);
			}
		}
		
		if (wibuLicense.protData.length >= 17) {
			// Subtracting ASCII '0' gives the digit's value, so 0x32 becomes 2, which is SERVER.
			// Any byte other than '0' to '4' makes fromInt throw, and that aborts the parse.
			int licenseType = wibuLicense.protData[16] - (byte)0x30;
			licenseInfo.setLicenseType(LicenseType.fromInt(licenseType));
		}
		
		if (wibuLicense.protData.length >= 34) {
			int licenseModel = wibuLicense.protData[33] - (byte)0x30;
			licenseInfo.setLicenseModel(LicenseModel.fromInt(licenseModel));
		}
		
		LicenseType licenseType = licenseInfo.getLicenseType();
		// Only named-user types can be flagged, and only when a non-blank required user exactly
		// equals the item's user.
		if (LicenseType.NAMED_USER.equals(licenseType) || LicenseType.NAMED_USER_CAL.equals(licenseType)) {
			if (StringUtils.isNotBlank(requiredNamedUser) && StringUtils.equals(requiredNamedUser, wibuLicense.namedUser)) {
				licenseInfo.setIsNamedUser(true);
			}
		}

		long licenseId = 0;
		// Builds a big-endian long, so {0x01, 0x02} gives 258. An empty buffer gives 0, and bytes
		// beyond the last eight are shifted out.
		for (byte b : wibuLicense.extProtData0) {
			licenseId = licenseId << 8 | (b & 0xFF);
		}
		
		licenseInfo.setLicenseId(licenseId);
		
		licenseInfo.setExpirationDate(wibuLicense.expirationDate);

		Date now = new Date();
		if (now.before(wibuLicense.expirationDate)) {
			licenseInfo.setIsExpired(false);
		}
		else {
			licenseInfo.setIsExpired(true);
		}

		// The license expires soon if its expiration date is at or before now plus the window.
		// With a window of 0 or more, an expired license is therefore also flagged.
		Date expirationSoonDate = Date.from(Instant.now().plus(daysExpiresSoon, ChronoUnit.DAYS));
		if (expirationSoonDate.before(wibuLicense.expirationDate)) {
			licenseInfo.setIsExpiresSoon(false);
		}
		else {
			licenseInfo.setIsExpiresSoon(true);
		}

		// Splits by 60, so 125 becomes major 2 and minor 5.
		int minVersionMajor = (int) (wibuLicense.maintenanceStart / 60L);
		int minVersionMinor = (int) (wibuLicense.maintenanceStart % 60L);
		int maxVersionMajor = (int) (wibuLicense.maintenanceEnd / 60L);
		int maxVersionMinor = (int) (wibuLicense.maintenanceEnd % 60L);

		licenseInfo.setMinProductVersion(minVersionMajor, minVersionMinor);
		licenseInfo.setMaxProductVersion(maxVersionMajor, maxVersionMinor);

		return licenseInfo;
	}

}
