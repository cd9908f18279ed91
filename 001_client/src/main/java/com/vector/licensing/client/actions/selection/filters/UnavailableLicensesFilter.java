/*
 * Keeps licenses whose product code does not already appear among the target container's licenses.
 */
package com.vector.licensing.client.actions.selection.filters;

import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;

import java.util.function.Predicate;

public class UnavailableLicensesFilter implements Predicate<ILicense> {

    private final IContainer targetContainer;

    public UnavailableLicensesFilter(final IContainer targetContainer) {
        this.targetContainer = targetContainer;
    }

    @Override
    public boolean test(final ILicense license) {
        // An empty container lets every license through.
        return this.targetContainer.getLicenses().stream().map(ILicense::getProductCode).noneMatch(pc -> pc == license.getProductCode());
    }
}
