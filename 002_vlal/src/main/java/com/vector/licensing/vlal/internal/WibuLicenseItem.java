package com.vector.licensing.vlal.internal;

import java.util.Date;

/**
 * Information about a wibu license.
 *
 */
class WibuLicenseItem {
	/** The box mask for this license. */
	public int boxMask = 0;

	/** The box serial number for this license. */
	public long boxSerial = 0L;

	/** The named user for this license. */
	public String namedUser = "";

	/** The firm code for this license. */
	public long firmCode = 0L;

	/** The product code for this license. */
	public long productCode = 0L;

	/** The product item reference for this license. */
	public long productItemReference = 0L;

	/** The date when the license expires. */
	public Date expirationDate = new Date(0);

	/** The license maintenance start. */
	public long maintenanceStart = 0L;

	/** The license maintenance end. */
	public long maintenanceEnd = 0L;

	/** The protected data for this licence. */
	public byte[] protData = new byte[0];

	/**
	 * The extended protected data for this licence at offset 0.
	 * 
	 */
	public byte[] extProtData0 = new byte[0];
	
	/**
	 * The extended protected data for this licence at offset 250.
	 * 
	 */
	public byte[] extProtData250 = new byte[0];

	/** The text data for this licence. */
	public byte[] textData = new byte[0];
}
