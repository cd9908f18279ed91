package com.vector.licensing.client.licenses.repo;

/**
 * Represents a response message from the vector license server upon activation.
 */
public class VectorLicenseServerActivationResponse extends VectorLicenseServerContentResponse<String> {
}
