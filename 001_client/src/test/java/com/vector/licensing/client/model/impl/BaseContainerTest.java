package com.vector.licensing.client.model.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vector.licensing.client.ClientRun;
import com.vector.licensing.client.codemeter.CmLocalContainer;
import com.vector.licensing.client.model.ILicense;
import com.wibu.CodeMeter.CodeMeter;

import java.nio.file.Path;
import java.util.Collection;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseContainerTest {

    private static final String BOX = "box server=\"\" mask=130 serial=1000001 version=7.10 kind=cmact vm=no";
    /**
     * Entry template filled with product code, pir and protected data; every other field is fixed.
     */
    private static final String ENTRY = "entry firm=6000166 product=%d pir=%d quantity=1 expiry=2099-12-31T23:59:59 mstart=600 mend=1020"
            + " text=\"P\" prot=\"%s\" ext0=00003039 ext250=\"\" user=\"\" borrowable=no";
    private static final String VALID = "0010000000000000000000000000000000";

    @TempDir
    Path dir;

    /** A forced refresh replaces the cached licences, skips unreadable entries and sees a changed state. */
    @Test
    void forceRefresh() throws Exception {
        // The second entry's protected data is only three characters long, and its product 10002
        // is missing from every result.
        ClientRun.state(dir, BOX, String.format(ENTRY, 10001, 1, VALID), String.format(ENTRY, 10002, 2, "001"));
        CodeMeter.CMBOXINFO info = new CodeMeter.CMBOXINFO();
        info.boxMask = 130;
        info.serialNumber = 1000001;
        // The box info's mask and serial are set to those of the state's box line.
        CmLocalContainer container = new CmLocalContainer(info, "");

        assertEquals("[10001]", codes(container.getLicenses(true)));
        assertEquals("[10001]", codes(container.getLicenses(true)));

        ClientRun.state(dir, BOX, String.format(ENTRY, 10001, 1, VALID), String.format(ENTRY, 10003, 3, VALID));
        // After the state changes, a plain read still returns the cached [10001]; only the forced
        // read sees product 10003.
        assertEquals("[10001]", codes(container.getLicenses()));
        assertEquals("[10001, 10003]", codes(container.getLicenses(true)));
    }

    private static String codes(Collection<ILicense> licenses) {
        // The codes are sorted so that the comparison does not depend on the order in which the
        // container returns licences.
        return licenses.stream().map(l -> l.getProductCode()).sorted().collect(Collectors.toList()).toString();
    }
}
