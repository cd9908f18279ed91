package com.vector.licensing.client.licenses.repo;

/**
 * Represents a base response message from the license server.
 */
public class VectorLicenseServerUpdateResponse extends VectorLicenseServerContentResponse<String> {
}
