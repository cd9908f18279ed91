/*
 * Builds an ordered list of license predicates and applies them as a logical AND, keeping only
 * licenses that pass every one. The static factories and the five-argument constructor assemble
 * the list from flags and optional strings, for activation or for borrowing. apply then narrows a
 * license collection with that list.
 */
package com.vector.licensing.client.actions.selection;

import com.vector.licensing.client.actions.selection.filters.ActivationAllowedFilter;
import com.vector.licensing.client.actions.selection.filters.BorrowPossibleFilter;
import com.vector.licensing.client.actions.selection.filters.DeviceAssignedFilter;
import com.vector.licensing.client.actions.selection.filters.LicenseTypeFilter;
import com.vector.licensing.client.actions.selection.filters.UnavailableLicensesFilter;
import com.vector.licensing.client.actions.selection.filters.UserNameFilter;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class LicenseFilters implements Function<Collection<ILicense>, Collection<ILicense>> {

    private final Collection<Predicate<ILicense>> filters;

    /**
     * The given collection is used as is, not copied, so later changes to it change what apply
     * checks.
     */
    public LicenseFilters(Collection<Predicate<ILicense>> filters) {
        this.filters = filters;
    }

    /**
     * ActivationAllowedFilter is always added. The device, unavailable, type and user filters are
     * added only when their flag is set or their string is non-null and non-blank. For example,
     * deviceAssigned=false, onlyUnavailable=true and licenseType=" " give two filters.
     */
    public static LicenseFilters forActivation(
            IContainer targetContainer, boolean deviceAssigned, boolean onlyUnavailable, String licenseType, String targetUser) {

        List<Predicate<ILicense>> filters = new ArrayList<>();
        filters.add(new ActivationAllowedFilter(targetContainer));
        if (deviceAssigned) {
            filters.add(new DeviceAssignedFilter(targetContainer));
        }
        if (onlyUnavailable) {
            filters.add(new UnavailableLicensesFilter(targetContainer));
        }
        if (licenseType != null && !licenseType.isBlank()) {
            filters.add(new LicenseTypeFilter(licenseType));
        }
        if (targetUser != null && !targetUser.isBlank()) {
            filters.add(new UserNameFilter(targetUser));
        }
        return new LicenseFilters(filters);
    }

    /**
     * Starts with BorrowPossibleFilter instead of the activation check and has no device filter.
     * The remaining three filters are added by the same rules as in forActivation.
     */
    public static LicenseFilters forBorrow(
            IContainer targetContainer, boolean onlyUnavailable, String licenseType, String targetUser) {
        List<Predicate<ILicense>> filters = new ArrayList<>();
        filters.add(new BorrowPossibleFilter());
        if (onlyUnavailable) {
            filters.add(new UnavailableLicensesFilter(targetContainer));
        }
        if (licenseType != null && !licenseType.isBlank()) {
            filters.add(new LicenseTypeFilter(licenseType));
        }
        if (targetUser != null && !targetUser.isBlank()) {
            filters.add(new UserNameFilter(targetUser));
        }
        return new LicenseFilters(filters);
    }

    /**
     * Assembles the same list, in the same order, as forActivation does for the same arguments.
     */
    public LicenseFilters(
            IContainer targetContainer, boolean deviceAssigned, boolean onlyUnavailable, String licenseType, String targetUser) {
        this.filters = new ArrayList<>();
        this.filters.add(new ActivationAllowedFilter(targetContainer));
        if (deviceAssigned) {
            this.filters.add(new DeviceAssignedFilter(targetContainer));
        }
        if (onlyUnavailable) {
            this.filters.add(new UnavailableLicensesFilter(targetContainer));
        }
        if (licenseType != null && !licenseType.isBlank()) {
            this.filters.add(new LicenseTypeFilter(licenseType));
        }
        if (targetUser != null && !targetUser.isBlank()) {
            this.filters.add(new UserNameFilter(targetUser));
        }
    }

    /**
     * Works on a copy, so the input collection is not modified. With no filters it returns a plain
     * copy. Predicate.not turns each filter into a removal of the licenses that filter rejects.
     */
    @Override
    public Collection<ILicense> apply(Collection<ILicense> licenses) {
        ArrayList<ILicense> allLicenses = new ArrayList<>(licenses);
        for (Predicate<ILicense> filter : this.filters) {
            allLicenses.removeIf(Predicate.not(filter));
        }
        return allLicenses;
    }
}
