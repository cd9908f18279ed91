/*
 * Search-based selection in which each term is a numeric product code with a version.
 */
package com.vector.licensing.client.actions.selection;

import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.model.Version;
import com.vector.licensing.client.model.impl.BaseLicense;

import java.util.Objects;
import java.util.function.Predicate;

public class ProductCodesLicenseSelection extends SearchingLicenseSelection {

    public ProductCodesLicenseSelection(String userSelection) {
        super(userSelection);
    }

    /**
     * For "100,VERSION=2.1" the splits give code 100 and Version.of("2.1"). The online predicate
     * requires the same code and a max version equal to 2.1, while the offline license gets code
     * 100 with 2.1 as its min version. A term without a comma or "=" fails with
     * ArrayIndexOutOfBoundsException, and a non-numeric code fails with NumberFormatException.
     */
    @Override
    protected ISearchSpec parseSearchSpec(String input) {
        String[] pcAndVersion = input.split(",");
        String[] versionStr = pcAndVersion[1].split("=");
        long pc = Long.parseLong(pcAndVersion[0]);
        Version version = Version.of(versionStr[1]);

        return new ISearchSpec() {

            @Override
            public Predicate<ILicense> toOnlinePredicate() {
                return l -> l.getProductCode() == pc && Objects.equals(l.getMaxVersion(), version);
            }

            @Override
            public BaseLicense toOfflineLicense() {
                BaseLicense license = new BaseLicense();
                license.setProductCode(pc);
                license.setMinVersion(version);
                return license;
            }
        };
    }
}
