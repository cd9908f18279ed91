/*
 * Checks how CmLicense reads a CodeMeter entry into a licence. The license helper writes a state
 * with one local box, one entry and one history record, then builds box and entry structures by
 * hand with the same mask, serial, firm, product and item values and wraps them in a
 * CmLocalContainer on device PC1. Only the protected data and the fields after ext250 vary between
 * tests, so the remaining expected values come from the shared entry.
 */
package com.vector.licensing.client.codemeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vector.licensing.client.ClientRun;
import com.vector.licensing.client.model.LicenseBinding;
import com.wibu.CodeMeter.CodeMeter;

import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How a CodeMeter entry becomes a licence: protected data, extended data, named user, transfers. */
class CmLicenseTest {

    @TempDir
    Path dir;

    private CmLicense license(String prot, String more) throws Exception {
        // The single history record is what valid counts as one push transit and no return
        // transit.
        ClientRun.state(dir,
                "box server=\"\" mask=130 serial=1000001 version=7.10 kind=cmact vm=no",
                "entry firm=6000166 product=10001 pir=11 quantity=2 expiry=2099-12-31T23:59:59 mstart=605 mend=1021 text=\"Analyzer Pro\" prot=\""
                        + prot + "\" ext0=00003039 ext250=\"\" " + more,
                "history index=1 operation=2 mask=130 serial=1000002 quantity=1 until=2030-01-31T23:59:59 status=0");
        // The structures only point at the entry in the state; text and other data are read from
        // the state, and noAccess shows that access fails once the entry is gone.
        CodeMeter.CMBOXINFO box = new CodeMeter.CMBOXINFO();
        box.boxMask = 130;
        box.serialNumber = 1000001;
        CodeMeter.CMBOXENTRY2 entry = new CodeMeter.CMBOXENTRY2();
        entry.firmCode = 6000166;
        entry.productCode = 10001;
        entry.productItemRef = 11;
        entry.maintenancePeriodStart.secondsSince01_01_2000 = 605;
        entry.maintenancePeriodEnd.secondsSince01_01_2000 = 1021;
        // One second after 2000-01-01, which valid expects back as 2000-01-01T00:00:01.
        entry.expirationTime.secondsSince01_01_2000 = 1;
        CmLocalContainer container = new CmLocalContainer(box, "");
        container.setDeviceName("PC1");
        return new CmLicense(container, entry);
    }

    @Test
    void valid() throws Exception {
        // A borrow end in 2020 has already passed, so the licence reports the borrow as expired
        // and needing repair.
        CmLicense l = license("0010000000000000000000000000000001", "user=\"\" borrowable=yes borrowedUntil=2020-01-31T23:59:59 source=\"\"");
        assertEquals("Analyzer Pro", l.getText());
        assertTrue(l.isPerpetual());
        assertEquals("Device", l.getLicenseType());
        assertEquals("Subscription", l.getLicenseRestriction());
        assertEquals(12345L, l.getVectorLicenseId());
        assertEquals("10.5 17.1", l.getMinVersion() + " " + l.getMaxVersion());
        assertEquals(LocalDateTime.of(2000, 1, 1, 0, 0, 1), l.getExpirationDate());
        assertEquals(10001L, l.getProductCode());
        assertEquals(2L, l.getQuantity());
        assertEquals(11L, l.getLicenseId());
        assertEquals(LicenseBinding.DEVICE, l.getLicenseBinding());
        assertEquals("PC1", l.getOwner());
        assertTrue(l.isBorrowable() && l.isBorrowExpired() && l.isBorrowRepairRequired());
        assertEquals(LocalDateTime.of(2020, 1, 31, 23, 59, 59), l.getBorrowedUntilDate());
        assertEquals(1, l.getInPushTransit().size());
        assertEquals(0, l.getInReturnTransit().size());
    }

    @Test
    void invalidProtectedData() {
        // Protected data that is too short, or that has digits the format rejects at either of two
        // positions, fails while the licence is built.
        assertThrows(InvalidVlalFormatException.class, () -> license("00100", "user=\"\""));
        assertThrows(InvalidVlalFormatException.class, () -> license("0010000000000000300000000000000000", "user=\"\""));
        assertThrows(InvalidVlalFormatException.class, () -> license("0010000000000000000000000000000009", "user=\"\""));
    }

    @Test
    void namedUser() throws Exception {
        // With this protected data and user alice, the binding becomes USER and the owner is the
        // user name, not the device name.
        CmLicense l = license("0000000000000000400000000000000001", "user=\"alice\"");
        assertEquals(LicenseBinding.USER, l.getLicenseBinding());
        assertEquals("alice", l.getOwner());
        assertEquals("Named user network", l.getLicenseType());
    }

    @Test
    void noAccess() throws Exception {
        // The licence is built first, then the state is rewritten without the entry, so a later
        // handle request fails.
        CmLicense l = license("0010000000000000000000000000000000", "user=\"\"");
        ClientRun.state(dir, "box server=\"\" mask=130 serial=1000001 version=7.10 kind=cmact vm=no");
        assertThrows(RemoteAccessFailedException.class, () -> l.withHandle(h -> { }));
    }
}
