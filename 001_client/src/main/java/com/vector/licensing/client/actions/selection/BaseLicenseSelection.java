/*
 * Picks one license for activation by a fixed priority: first a license assigned to the target
 * device, then a user-bound license owned by the target user, then any remaining license. Each
 * step takes the first match, so input order breaks ties.
 */
package com.vector.licensing.client.actions.selection;

import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.model.LicenseBinding;
import com.vector.licensing.client.util.OSUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Shared helper for picking the best license for activation.
 */
class BaseLicenseSelection {

    /**
     * The input is copied before filtering, so the caller's collection is not modified. If the
     * filter leaves nothing, NoSuchElementException is thrown with licenseReference in its
     * message, as in "License 100 not found.".
     */
    public static ILicense findBestLicenseForActivation(
            IContainer target,
            Collection<ILicense> licenses,
            Predicate<? super ILicense> filter,
            String licenseReference,
            String userOverride) {

        ArrayList<ILicense> filteredLicenses = new ArrayList<>(licenses);

        // apply filter
        filteredLicenses.removeIf(license -> !filter.test(license));

        Optional<ILicense> deviceLicense = filteredLicenses
                .stream()
                .filter(license -> license.isAssignedToDevice(target))
                .findFirst();

        if (deviceLicense.isPresent()) {
            return deviceLicense.get();
        }

        // A null or blank override falls back to OSUtil.getUsername. The owner comparison ignores
        // case, so ADMIN matches an owner of admin.
        String targetUser = Optional.ofNullable(userOverride).filter(s -> !s.isBlank()).orElseGet(OSUtil::getUsername);
        Optional<ILicense> userLicense = filteredLicenses
                .stream()
                .filter(license -> LicenseBinding.USER.equals(license.getLicenseBinding()))
                .filter(license -> targetUser.equalsIgnoreCase(license.getOwner()))
                .findFirst();

        if (userLicense.isPresent()) {
            return userLicense.get();
        }

        return filteredLicenses
                .stream()
                .findFirst()
                .orElseThrow(
                        () -> new NoSuchElementException(MessageFormat.format("License {0} not found.", licenseReference)));
    }
}
