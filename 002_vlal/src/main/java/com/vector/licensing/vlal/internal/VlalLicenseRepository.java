/*
 * Serves parsed licenses from a WibuLicenseRepository. collect rebuilds the list only when forced
 * or when the source's change count differs from the one recorded at the last rebuild. getLicenses
 * returns a read-only live view, so callers must call collect first.
 */
package com.vector.licensing.vlal.internal;

import com.vector.licensing.vlal.LicenseInfo;
import com.vector.licensing.vlal.LicenseRepository;
import com.vector.licensing.vlal.LicenseType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class VlalLicenseRepository implements LicenseRepository {

	private final WibuLicenseRepository wibuRepository;
	private final List<LicenseInfo> licensesInternal;
	/**
	 * Wraps licensesInternal, so each rebuild shows through without handing out the mutable list.
	 */
	private final Collection<LicenseInfo> licenses;

	// The change count of the wibu repository at the last refresh
	private int licenseChangeCounter;

	public VlalLicenseRepository(WibuLicenseRepository wibuRepository) {
		this.wibuRepository = wibuRepository;
		licensesInternal = new ArrayList<LicenseInfo>();
		licenses = Collections.unmodifiableList(licensesInternal);
		licenseChangeCounter = 0;
	}
	
	@Override
	public void collect(boolean forceRefresh, int daysExpiresSoon, String namedUser) {
		VlalLicenseParser licenseParser = new VlalLicenseParser();
		licenseParser.setDaysExpiresSoon(daysExpiresSoon);
		licenseParser.setRequiredNamedUser(namedUser);
	
		int wibuChangeCounter = wibuRepository.getChangeCount();
		if (! forceRefresh && licenseChangeCounter == wibuChangeCounter) {
			// the change counter is still the same, refresh is obsolete
			return;
		}
		
		licenseChangeCounter = wibuChangeCounter;
		
		// The list is refilled in place, so views handed out earlier see the new contents.
		licensesInternal.clear();
		
		Collection<WibuLicenseItem> licenseItems = wibuRepository.getLicenseItems();
		for (WibuLicenseItem wibuLicenseItem : licenseItems) {
			LicenseInfo parsedLicense = licenseParser.parseWibuLicense(wibuLicenseItem);
			LicenseType licenseType = parsedLicense.getLicenseType();
			// Keeps every license that is not a named-user type, plus the named-user licenses that
			// the parser matched to the required user.
			if ((!LicenseType.NAMED_USER.equals(licenseType) && !LicenseType.NAMED_USER_CAL.equals(licenseType)) || parsedLicense.isNamedUser()) {
				licensesInternal.add(parsedLicense);
			}
		}
	}

	
	@Override
	public Collection<LicenseInfo> getLicenses() {
			return licenses;
	}
}
