/*
 * Selection that covers every license. List selection returns the input unchanged. Online
 * selection returns either all licenses or one license per product code, with the per-code choice
 * delegated to BaseLicenseSelection. Offline selection yields nothing.
 */
package com.vector.licensing.client.actions.selection;

import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AllLicenseSelection implements ILicenseSelection {

    @Override
    public Collection<ILicense> selectFromList(Collection<ILicense> allLicenses) {
        return allLicenses;
    }

    @Override
    public Collection<ILicense> selectOnline(
            Collection<ILicense> allLicenses,
            IContainer targetContainer,
            boolean selectAll,
            String userOverride) {
        // A non-blank user override forces the per-product choice even when selectAll is set, so
        // that the owner match in BaseLicenseSelection applies.
        if (selectAll && (userOverride == null || userOverride.isBlank())) {
            return allLicenses;
        }
        // Product codes 100, 100 and 200 give two groups and so two results. Each group is
        // non-empty, so the lookup cannot fail here. HashMap gives no fixed order for the results.
        Map<Long, List<ILicense>> licensesByProductCode = new HashMap<>();
        allLicenses.forEach(
                license -> licensesByProductCode
                        .computeIfAbsent(license.getProductCode(), pc -> new ArrayList<>())
                        .add(license));
        return licensesByProductCode
                .entrySet()
                .stream()
                .map(e -> BaseLicenseSelection.findBestLicenseForActivation(
                        targetContainer,
                        e.getValue(),
                        l -> true,
                        // pass product code as reference
                        e.getKey().toString(),
                        userOverride))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<ILicense> selectOffline() {
        return Collections.emptyList();
    }
}
