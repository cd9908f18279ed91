package com.vector.licensing.client.actions.selection;

/**
 * Marker interface for license filters.
 */
interface ILicenseFilter {
}
