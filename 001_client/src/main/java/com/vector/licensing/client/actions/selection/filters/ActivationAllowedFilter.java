/*
 * Wraps the license's own activation check for one target container as a Predicate, so it can be
 * combined with the other selection filters.
 */
package com.vector.licensing.client.actions.selection.filters;

import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;

import java.util.function.Predicate;

public class ActivationAllowedFilter implements Predicate<ILicense> {

    private final IContainer targetContainer;

    public ActivationAllowedFilter(final IContainer targetContainer) {
        this.targetContainer = targetContainer;
    }

    @Override
    public boolean test(final ILicense license) {
        return license.isAllowedToActivate(this.targetContainer);
    }
}
