/*
 * Turns one parsed search term into a predicate over existing licenses and into a new offline
 * license.
 */
package com.vector.licensing.client.actions.selection;

import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.model.impl.BaseLicense;

import java.util.function.Predicate;

interface ISearchSpec {

    Predicate<ILicense> toOnlinePredicate();

    BaseLicense toOfflineLicense();
}
