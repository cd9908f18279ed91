/*
 * Chooses a selection strategy by matching user input against three formats: semicolon-separated
 * numeric IDs, product codes with versions, or product names with versions. Null or empty input
 * selects all licenses.
 */
package com.vector.licensing.client.actions.selection;

import com.vector.licensing.client.actions.ActionFailureException;

import java.util.regex.Pattern;

public class LicenseSelectionFactory {

    private static final String LICENSE_IDS_PATTERN = "^([0-9]+)(;[0-9]+)*$";
    private static final String PRODUCT_NAMES_PATTERN = "^([^,;]+,VERSION=([0-9]|\\.)+)(;[^,;]+,VERSION=([0-9]|\\.)+)*$";

    private static final String PRODUCT_CODES_PATTERN = "^([0-9]+,VERSION=([0-9]|\\.)+)(;[0-9]+,VERSION=([0-9]|\\.)+)*$";

    public static ILicenseSelection createLicenseSelection(String userInput) {
        if (userInput == null || userInput.isEmpty()) {
            return new AllLicenseSelection();
        } else if (Pattern.matches(LICENSE_IDS_PATTERN, userInput)) {
            return new VectorLicenseIdsLicenseSelection(userInput);
        } else if (Pattern.matches(PRODUCT_CODES_PATTERN, userInput)) {
            return new ProductCodesLicenseSelection(userInput);
        } else if (Pattern.matches(PRODUCT_NAMES_PATTERN, userInput)) {
            return new ProductNamesLicenseSelection(userInput);
        } else {
            // no match --> error
            throw new RuntimeException(new ActionFailureException("Failed to parse licenses."));
        }
    }
}
