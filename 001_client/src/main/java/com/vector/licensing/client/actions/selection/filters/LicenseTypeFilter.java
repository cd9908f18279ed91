/*
 * Matches a license's type against a requested type after normalizing both sides the same way.
 */
package com.vector.licensing.client.actions.selection.filters;

import com.vector.licensing.client.model.ILicense;

import java.util.Objects;
import java.util.function.Predicate;

public class LicenseTypeFilter implements Predicate<ILicense> {

    private final String licenseType;

    public LicenseTypeFilter(final String licenseType) {
        this.licenseType = normalizeType(licenseType);
    }

    @Override
    public boolean test(final ILicense license) {
        final String licenseTypeNormalized = normalizeType(license.getLicenseType());
        return Objects.equals(this.licenseType, licenseTypeNormalized);
    }

    private static String normalizeType(final String input) {
        // Lower-cases and strips only plain spaces, so "Floating License" and "floatinglicense"
        // compare equal, while tabs are kept.
        return input.toLowerCase().replaceAll(" ", "");
    }
}
