/*
 * Read-only view of one license: product, expiry flags, an allowed version range as major/minor
 * pairs, type, model, a numeric id and free text.
 */
package com.vector.licensing.vlal;

import java.util.Date;

public interface LicenseInfo {
    String getProduct();
    Date getExpirationDate();
    long getProductCode();
    int getMinProductVersionMajor();
    int getMinProductVersionMinor();
    int getMaxProductVersionMajor();
    int getMaxProductVersionMinor();
    LicenseType getLicenseType(); 
    LicenseModel getLicenseModel();
    boolean isExpired();
    boolean isPerpetual();
    boolean isExpiresSoon();
    boolean isNamedUser();
    long getLicenseId();
    String getLicenseText();
}
