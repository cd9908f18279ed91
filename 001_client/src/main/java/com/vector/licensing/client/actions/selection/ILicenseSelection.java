package com.vector.licensing.client.actions.selection;

import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;

import java.util.Collection;

/**
 * Represents a license selection.
 *
 * License selection is an abstraction over an action that results in a number of licenses to be operated on.
 */
public interface ILicenseSelection {

    /**
     * Selects licenses from the given list.
     */
    Collection<ILicense> selectFromList(Collection<ILicense> allLicenses);

    /**
     * Selects the licenses to use for the target container from the given licenses.
     */
    Collection<ILicense> selectOnline(
            Collection<ILicense> allLicenses,
            IContainer targetContainer,
            boolean selectAll,
            String userOverride);

    /**
     * Creates offline license representations.
     */
    Collection<ILicense> selectOffline();
}
