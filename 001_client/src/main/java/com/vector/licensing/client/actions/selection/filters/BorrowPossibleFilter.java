/*
 * Keeps only licenses that report themselves as borrowable.
 */
package com.vector.licensing.client.actions.selection.filters;

import com.vector.licensing.client.model.ILicense;

import java.util.function.Predicate;

public class BorrowPossibleFilter implements Predicate<ILicense> {

    @Override
    public boolean test(final ILicense license) {
        return license.isBorrowable();
    }
}
