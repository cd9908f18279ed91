package com.vector.licensing.client.licenses.repo;

/**
 * Represents a base response message from the license server.
 */
public class VectorLicenseServerOfflineResponse extends VectorLicenseServerContentResponse<String> {
}
