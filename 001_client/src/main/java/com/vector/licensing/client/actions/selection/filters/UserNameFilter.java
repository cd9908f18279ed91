/*
 * Lets user-bound licenses through only for their owner, and any other binding unconditionally.
 */
package com.vector.licensing.client.actions.selection.filters;

import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.model.LicenseBinding;

import java.util.function.Predicate;

public class UserNameFilter implements Predicate<ILicense> {

    private final String targetUser;

    public UserNameFilter(final String targetUser) {
        this.targetUser = targetUser;
    }

    @Override
    public boolean test(final ILicense license) {
        // Case is ignored, so "Alice" matches owner "alice"; a null owner on a user-bound license
        // fails.
        return !LicenseBinding.USER.equals(license.getLicenseBinding()) || this.targetUser.equalsIgnoreCase(license.getOwner());
    }
}
