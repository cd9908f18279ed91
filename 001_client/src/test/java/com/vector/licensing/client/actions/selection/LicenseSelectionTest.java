/*
 * Tests how LicenseSelectionFactory picks a selection type from the user's text and how each type
 * chooses licences. Items are separated by semicolons: an item of digits is a licence id, and a
 * product code or name followed by ,VERSION= is a product item; mixed forms or a trailing
 * separator fail. Offline selection builds licences from the text alone, while online selection
 * chooses among given licences for a target container and user name.
 */
package com.vector.licensing.client.actions.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vector.licensing.client.actions.ActionFailureException;
import com.vector.licensing.client.model.ContainerType;
import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.model.LicenseBinding;
import com.vector.licensing.client.model.Version;
import com.vector.licensing.client.model.impl.BaseLicense;
import com.vector.licensing.client.offline.OfflineContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class LicenseSelectionTest {

    /**
     * The owner fills both the user and the device name, so one value can match either binding;
     * every licence built here has max version 2.0.
     */
    private static BaseLicense license(long id, long code, String text, LicenseBinding binding, String owner) {
        BaseLicense license = new BaseLicense();
        license.setVectorLicenseId(id);
        license.setProductCode(code);
        license.setText(text);
        license.setMaxVersion(Version.of("2.0"));
        license.setLicenseBinding(binding);
        license.setUserName(owner);
        license.setDeviceName(owner);
        license.setContainerId("");
        return license;
    }

    @Test
    void inputPatternsPickTheSelection() {
        // Empty text selects everything.
        assertInstanceOf(AllLicenseSelection.class, LicenseSelectionFactory.createLicenseSelection(""));
        assertInstanceOf(VectorLicenseIdsLicenseSelection.class, LicenseSelectionFactory.createLicenseSelection("12;34"));
        assertInstanceOf(ProductCodesLicenseSelection.class,
            LicenseSelectionFactory.createLicenseSelection("5,VERSION=2.0;7,VERSION=1.0"));
        assertInstanceOf(ProductNamesLicenseSelection.class,
            LicenseSelectionFactory.createLicenseSelection("Tool 2,VERSION=2.0;Tool B,VERSION=1.0"));
        // Each bad text throws a RuntimeException wrapping ActionFailureException: ids joined by a
        // comma, a trailing semicolon, a version without VERSION=, and a product item mixed with
        // an id.
        for (String bad : new String[] { "12,34", "12;", "Tool,2.0", "5,VERSION=2.0;12" }) {
            RuntimeException e = assertThrows(RuntimeException.class,
                () -> LicenseSelectionFactory.createLicenseSelection(bad), bad);
            assertInstanceOf(ActionFailureException.class, e.getCause(), bad);
        }

        // Offline, a name item becomes a licence with that text and the item's version as its
        // minimum version; an id list gives licences with those ids, the first being 12.
        List<ILicense> offline = new ArrayList<>(
            LicenseSelectionFactory.createLicenseSelection("Tool A,VERSION=2.5").selectOffline());
        assertEquals("Tool A", offline.get(0).getText());
        assertEquals(Version.of("2.5"), offline.get(0).getMinVersion());
        assertEquals(12L, new ArrayList<>(
            LicenseSelectionFactory.createLicenseSelection("12;34").selectOffline()).get(0).getVectorLicenseId());
    }

    @Test
    void onlinePicksDeviceThenUserThenFirst() {
        // Local target container on device PC1; the licences below for product 5 differ only in
        // binding and owner.
        OfflineContainer target = new OfflineContainer(ContainerType.LOCAL, "130-1", "PC1", false, "");
        BaseLicense first = license(1, 5, "Tool A", LicenseBinding.USER, "bob");
        BaseLicense user = license(2, 5, "Tool A", LicenseBinding.USER, "alice");
        BaseLicense device = license(3, 5, "Tool A", LicenseBinding.DEVICE, "PC1");
        BaseLicense other = license(4, 7, "Tool B", LicenseBinding.USER, "bob");
        List<ILicense> all = List.of(first, user, device, other);

        ILicenseSelection byCode = LicenseSelectionFactory.createLicenseSelection("5,VERSION=2.0");
        // For product 5 the device-bound licence on PC1 beats the user's own, the user's own beats
        // the rest, and with no match the first in list order is taken.
        assertEquals(List.of(device), byCode.selectOnline(all, target, false, "alice"));
        assertEquals(List.of(user), byCode.selectOnline(List.of(first, user), target, false, "alice"));
        assertEquals(List.of(first), byCode.selectOnline(List.of(first, user), target, false, "carol"));
        // An id list picks each listed licence and keeps the input order.
        assertEquals(List.of(user, other),
            LicenseSelectionFactory.createLicenseSelection("2;4").selectOnline(all, target, false, "x"));
        // No Tool A licence allows version 3.0, since all have max version 2.0, so nothing matches
        // and the message repeats the item.
        NoSuchElementException missing = assertThrows(NoSuchElementException.class,
            () -> LicenseSelectionFactory.createLicenseSelection("Tool A,VERSION=3.0").selectOnline(all, target, false, "x"));
        assertTrue(missing.getMessage().contains("Tool A,VERSION=3.0"));

        // Online, AllLicenseSelection keeps one licence per product code by the same preference,
        // so product 5 yields the device licence and product 7 its only one; with true as the
        // third argument and no user it returns the list unchanged.
        List<ILicense> perCode = new ArrayList<>(new AllLicenseSelection().selectOnline(all, target, false, "alice"));
        assertEquals(2, perCode.size());
        assertTrue(perCode.contains(device) && perCode.contains(other), perCode.toString());
        assertEquals(all, new AllLicenseSelection().selectOnline(all, target, true, null));
    }
}
