package com.vector.licensing.vlal;

import java.util.Collection;

/**
 * Registered as an OSGi service at bundle start. getLicenses reflects the last collect call that
 * actually refreshed.
 */
public interface LicenseRepository {
	/**
	 * Compile a collection of all licenses.<br />
	 * Ensure to always call the LicenseRepository::collect() function of your client before accessing the information of the collected licenses.
	 * @param forceRefresh Whether the list of licenses shall be refreshed any time LicenseRepository::collect() is invoked.
	 * @param daysExpiresSoon The number of days used in the definition of a license expiring soon.
	 * @param namedUser The named user a named user license must belong to.
	 */
	public void collect(boolean forceRefresh, int daysExpiresSoon, String namedUser);
	
	/**
	 * Get all licenses
	 */
	public Collection<LicenseInfo> getLicenses();
}
