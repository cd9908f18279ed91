/*
 * Mutable holder behind LicenseInfo. Consumers see only the public getters, while the
 * package-private constructor and setters let classes in this package, such as VlalLicenseParser,
 * build and fill an instance. Nothing is validated or derived here, and each value is returned
 * exactly as it was set.
 */
package com.vector.licensing.vlal.internal;

import com.vector.licensing.vlal.LicenseInfo;
import com.vector.licensing.vlal.LicenseModel;
import com.vector.licensing.vlal.LicenseType;

import java.util.Date;

public class VlalLicenseInfo implements LicenseInfo {
	
	/**
	 * Starts as an empty string rather than null, so an instance whose setProduct was never called
	 * still returns a string.
	 */
	private String product = "";
	/**
	 * Null until it is set. Date is mutable and is stored and returned by reference, so a later
	 * change to that object by any holder shows through the getter.
	 */
	private Date expirationDate;
	private int minProductVersionMajor;
	private int minProductVersionMinor;
	private int maxProductVersionMajor;
	private int maxProductVersionMinor;
	private long productCode = 0;
	private boolean isExpired;
	private boolean isExpiresSoon;
	private boolean isNamedUser;
	private long licenseId;
	private String licenseText;
	/**
	 * When the parser's protected data is too short, isPerpetual stays false and licenseModel and
	 * licenseType stay null.
	 */
	private boolean isPerpetual;
	private LicenseModel licenseModel;
	private LicenseType licenseType;
	
	/**
	 * Package-private, so code outside this package reaches instances only through LicenseInfo.
	 */
	VlalLicenseInfo() {
	}

	// implementation of LicenseInfo interface
	
	@Override
	public String getProduct() {
		return product;
	}
	
	@Override
	public Date getExpirationDate() {
		return expirationDate;
	}
	
	@Override
	public long getProductCode() {
		return productCode;
	}
	
	@Override
	public int getMinProductVersionMajor() {
		return minProductVersionMajor;
	}
	
	@Override
	public int getMinProductVersionMinor() {
		return minProductVersionMinor;
	}
	
	@Override
	public int getMaxProductVersionMajor() {
		return maxProductVersionMajor;
	}
	
	@Override
	public int getMaxProductVersionMinor() {
		return maxProductVersionMinor;
	}
	
	@Override
	public LicenseType getLicenseType() {
		return licenseType;
	}

	@Override
	public LicenseModel getLicenseModel() {
		return licenseModel;
	}

	@Override
	public boolean isExpired() {
		return isExpired;
	}

	@Override
	public boolean isPerpetual() {
		return isPerpetual;
	}
	
	@Override
	public boolean isExpiresSoon() {
		return isExpiresSoon;
	}
	
	@Override
	public boolean isNamedUser() {
		return isNamedUser;
	}
	
	@Override
	public long getLicenseId() {
		return licenseId;
	}
	
	@Override
	public String getLicenseText() {
		return licenseText;
	}
	
	// package private functions to create and modify the license
	
	void setProduct(String product) {
		this.product = product;
	}
	
	void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
	
	void setIsExpired(boolean isExpired) {
		this.isExpired = isExpired;
	}
	
	void setIsExpiresSoon(boolean isExpiresSoon) {
		this.isExpiresSoon = isExpiresSoon;
	}
	
	void setIsNamedUser(boolean isNamedUser) {
		this.isNamedUser = isNamedUser;
	}
	
	/**
	 * Major and minor are set together by one call, so a bound is never left half updated.
	 */
	void setMinProductVersion(int major, int minor) {
		this.minProductVersionMajor = major;
		this.minProductVersionMinor = minor;
	}
	
	void setMaxProductVersion(int major, int minor) {
		this.maxProductVersionMajor = major;
		this.maxProductVersionMinor = minor;
	}
	
	void setProductCode(long productCode) {
		this.productCode = productCode;
	}
	
	void setLicenseId(long licenseId) {
		this.licenseId = licenseId;
	}
	
	void setLicenseText(String licenseText) {
		this.licenseText = licenseText;
	}
	
	void setIsPerpetual(boolean isPerpetual) {
		this.isPerpetual = isPerpetual;
	}

	void setLicenseModel(LicenseModel licenseModel) {
		this.licenseModel = licenseModel;
	}

	void setLicenseType(LicenseType licenseType) {
		this.licenseType = licenseType;
	}
	

}
