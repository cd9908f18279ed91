/*
 * Server reply to an update-info request, read from JSON, listing the ids of licenses that were
 * updated and the ids of those that were removed.
 */
package com.vector.licensing.client.licenses.repo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

public class VectorLicenseServerUpdateInfoResponse extends VectorLicenseServerResponse{

    /**
     * Either collection stays null when its key is absent from the JSON.
     */
    @JsonProperty(value = "updatedLicenses")
    private Collection<Long> updatedLicenses;
    
    @JsonProperty(value = "removedLicenses")
    private Collection<Long> removedLicenses;

    /**
     * @return the updatedLicenses
     */
    public Collection<Long> getUpdatedLicenses() {
        return updatedLicenses;
    }
    
    /**
     * @return the removedLicenses
     */
    public Collection<Long> getRemovedLicenses() {
        return removedLicenses;
    }
}
