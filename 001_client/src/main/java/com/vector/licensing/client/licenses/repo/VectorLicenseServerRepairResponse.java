/*
 * Server response to a repair, with a string as its content.
 */
package com.vector.licensing.client.licenses.repo;

public class VectorLicenseServerRepairResponse extends VectorLicenseServerContentResponse<String> {
}
