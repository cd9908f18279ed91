/*
 * Search-based selection in which each term is a product name with a version.
 */
package com.vector.licensing.client.actions.selection;

import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.model.Version;
import com.vector.licensing.client.model.impl.BaseLicense;

import java.util.Objects;
import java.util.function.Predicate;

public class ProductNamesLicenseSelection extends SearchingLicenseSelection {

    public ProductNamesLicenseSelection(String userSelection) {
        super(userSelection);
    }

    /**
     * For "Editor,VERSION=3.0" the splits give the name Editor and Version.of("3.0"). The online
     * predicate requires license text exactly equal to Editor, case included, and a max version
     * equal to 3.0. The offline license gets that text with 3.0 as its min version. A term without
     * a comma or "=" fails with ArrayIndexOutOfBoundsException.
     */
    @Override
    protected ISearchSpec parseSearchSpec(String input) {
        String[] pAndVersion = input.split(",");
        String[] versionStr = pAndVersion[1].split("=");
        String product = pAndVersion[0];
        Version version = Version.of(versionStr[1]);

        return new ISearchSpec() {

            @Override
            public Predicate<ILicense> toOnlinePredicate() {
                return l -> Objects.equals(l.getText(), product) && Objects.equals(l.getMaxVersion(), version);
            }

            @Override
            public BaseLicense toOfflineLicense() {
                BaseLicense license = new BaseLicense();
                license.setText(product);
                license.setMinVersion(version);
                return license;
            }
        };
    }
}
