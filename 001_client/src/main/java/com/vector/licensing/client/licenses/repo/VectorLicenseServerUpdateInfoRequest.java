package com.vector.licensing.client.licenses.repo;

import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an update info request listing the license ids of a container that the vlicense server will receive.
 */
public class VectorLicenseServerUpdateInfoRequest {
    final List<Long> licenseIds = new ArrayList<Long>();
    final List<Long> vLicenseIds = new ArrayList<Long>();
    
    public VectorLicenseServerUpdateInfoRequest(IContainer container) {
        // Both lists stay index-aligned: position i in each belongs to the same license. For
        // example, three licenses with one at quantity 0 give two entries in each list.
        for (final ILicense license : container.getLicenses()) {
            //ignore removed or lending licenses
            if (license.getQuantity() > 0 && !license.isBorrowed()) {
                licenseIds.add(Long.valueOf(license.getLicenseId()));
                vLicenseIds.add(Long.valueOf(license.getVectorLicenseId()));
            }
        }
    }
    
    public List<Long> getLicenseIds() {
    	// Returns the live list, so changes a caller makes alter this request.
    	return this.licenseIds;
    }
    
    public List<Long> getVectorLicenseIds() {
    	return this.vLicenseIds;
    }
}
