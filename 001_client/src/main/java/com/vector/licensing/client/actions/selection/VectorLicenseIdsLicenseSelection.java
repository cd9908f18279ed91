/*
 * Treats each selection entry as a numeric license id, matching known licenses by that id online
 * and building an otherwise empty license carrying only the id offline.
 */
package com.vector.licensing.client.actions.selection;

import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.model.impl.BaseLicense;

import java.util.Objects;
import java.util.function.Predicate;

public class VectorLicenseIdsLicenseSelection extends SearchingLicenseSelection {

    public VectorLicenseIdsLicenseSelection(final String userSelection) {
        super(userSelection);
    }

    @Override
    protected ISearchSpec parseSearchSpec(final String input) {
        // Long.parseLong does not trim, so an entry such as " 12" or an empty entry throws
        // NumberFormatException out of whichever selection method is running.
        final long licenseIdToActivate = Long.parseLong(input);

        return new ISearchSpec() {

            @Override
            public Predicate<ILicense> toOnlinePredicate() {
                return license -> Objects.equals(license.getVectorLicenseId(), licenseIdToActivate);
            }

            @Override
            public BaseLicense toOfflineLicense() {
                final BaseLicense license = new BaseLicense();
                license.setVectorLicenseId(licenseIdToActivate);
                return license;
            }
        };
    }
}
