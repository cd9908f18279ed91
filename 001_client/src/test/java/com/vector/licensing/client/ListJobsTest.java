/*
 * Runs the client's help, version and list commands end to end through ClientRun and checks the
 * printed text. Before each test the state holds three boxes: a local box with serial 1000001 and
 * one entry, a dongle with serial 1234567 and one entry, and a box on server licserver with two
 * entries, of which only one is borrowable. The list output is a table whose cells are separated
 * by bars, so the tests match cell text together with the bars around it.
 */
package com.vector.licensing.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs C1-C4: help, version, list containers, list licences, run as users run them. */
class ListJobsTest {

    /**
     * Protected-data suffix shared by the local and dongle entries; the two licserver entries use
     * FLOAT instead.
     */
    private static final String PROT = "prot=\"0010000000000000000000000000000000\" ext250=\"\" user=\"\"";
    private static final String FLOAT = "prot=\"0000000000000000200000000000000001\" ext250=\"\" user=\"\"";

    @TempDir
    Path dir;

    @BeforeEach
    void state() throws Exception {
        // The state is written afresh into a new temporary directory before every test, so
        // listContainers can empty it without affecting the other tests.
        ClientRun.state(dir,
                "box server=\"\" mask=130 serial=1000001 version=7.10 kind=cmact vm=no",
                "entry firm=6000166 product=10001 pir=11 quantity=1 expiry=2099-12-31T23:59:59 mstart=600 mend=1020 text=\"Analyzer Pro\" ext0=00003039 borrowable=no " + PROT,
                "box server=\"\" mask=3 serial=1234567 version=6.90 kind=dongle vm=no",
                "entry firm=6000166 product=10003 pir=21 quantity=1 expiry=2099-12-31T23:59:59 mstart=600 mend=1020 text=\"Test Bench\" ext0=0000303B borrowable=no " + PROT,
                "box server=\"licserver\" mask=130 serial=2000001 version=7.10 kind=cmact vm=no",
                "entry firm=6000166 product=10010 pir=31 quantity=5 expiry=2099-12-31T23:59:59 mstart=600 mend=1020 text=\"Floating Analyzer\" ext0=00003044 borrowable=yes " + FLOAT,
                "entry firm=6000166 product=10011 pir=32 quantity=3 expiry=2099-12-31T23:59:59 mstart=600 mend=1020 text=\"Fixed Seat\" ext0=00003045 borrowable=no " + FLOAT);
    }

    @Test
    void help() throws Exception {
        // With no arguments the client prints the general usage, and -help must print exactly the
        // same text.
        String general = ClientRun.run();
        assertTrue(general.contains("usage: VectorLicenseClient") && general.contains("-l,--list"), general);
        assertEquals(general, ClientRun.run("-help"));

        // Options match in any letter case, and a topic after -help narrows the usage to that
        // command: the list help mentions -anyContainer but not the activate option.
        String list = ClientRun.run("-HELP", "List");
        assertTrue(list.contains("VectorLicenseClient -list") && list.contains("-anyContainer"), list);
        assertFalse(list.contains("-a,--activate"), list);

        // An unknown option prints the parse error followed by the general usage.
        String bad = ClientRun.run("-bogus");
        assertTrue(bad.contains("Unrecognized option: -bogus") && bad.contains("-l,--list"), bad);
    }

    @Test
    void version() throws Exception {
        assertEquals("License client version 3.2", ClientRun.run("-version").trim());
    }

    @Test
    void listContainers() throws Exception {
        // -anyContainer lists the local box and the dongle, the dongle's id shown in mask-serial
        // form as (3-1234567); the licserver box with serial 2000001 is left out.
        String out = ClientRun.run("-list", "-anyContainer");
        assertTrue(out.contains("(3-1234567)") && out.contains("| 1234567 | 6.90") && out.contains("| 1000001 | 7.10"), out);
        assertFalse(out.contains("2000001"), out);

        // An empty state leaves no box, so only the empty message is printed.
        ClientRun.state(dir, "");
        assertEquals("No containers found.", ClientRun.run("-list", "-anyContainer").trim());
    }

    @Test
    void listLicensesCompact() throws Exception {
        // Compact output for -anyLicense shows the local and dongle entries with an id cell such
        // as 12345, but neither the verbose Min. version column nor the network entries.
        String any = ClientRun.run("-list", "-anyLicense");
        assertTrue(any.contains("Analyzer Pro") && any.contains("Test Bench") && any.contains("| 12345 "), any);
        assertFalse(any.contains("Min. version") || any.contains("Floating"), any);

        String local = ClientRun.run("-list", "-local");
        assertTrue(local.contains("Analyzer Pro") && !local.contains("Test Bench"), local);
        // -DeviceSerial takes the mask-serial form printed by the container list, and its mixed
        // case is accepted.
        String dongle = ClientRun.run("-list", "-DeviceSerial", "3-1234567");
        assertTrue(dongle.contains("Test Bench") && !dongle.contains("Analyzer Pro"), dongle);

        // -server narrows the network to licserver and -borrowable keeps only the entry marked
        // borrowable=yes; without -borrowable the fixed seat is listed as well.
        String borrowable = ClientRun.run("-list", "-network", "-server", "licserver", "-borrowable");
        assertTrue(borrowable.contains("Floating Analyzer") && !borrowable.contains("Fixed Seat"), borrowable);
        assertTrue(ClientRun.run("-list", "-network").contains("Fixed Seat"));
    }

    @Test
    void listLicensesVerbose() throws Exception {
        // Verbose output adds columns such as Min. version and the product code cell 10003 of the
        // dongle entry; for the network it shows a cell matching the floating entry's quantity 5.
        String out = ClientRun.run("-list", "-dongle", "-verbose");
        assertTrue(out.contains("Min. version") && out.contains("| 10.0 ") && out.contains("| 10003 "), out);
        assertTrue(ClientRun.run("-list", "-network", "-verbose").contains("| 5 "));
    }

    @Test
    void listLicensesNoneFound() throws Exception {
        // A serial that matches no box produces the licence message, not the container one.
        assertEquals("No licenses found.", ClientRun.run("-list", "-deviceSerial", "9-999").trim());
    }

    @Test
    void listParseErrors() throws Exception {
        // -verbose alone names nothing to list, so the error is printed together with the list
        // usage.
        String noTarget = ClientRun.run("-list", "-verbose");
        assertTrue(noTarget.contains("Choose what to list") && noTarget.contains("VectorLicenseClient -list"), noTarget);

        // Order is checked: -server before -network is rejected, and nothing is listed after the
        // error.
        String order = ClientRun.run("-list", "-server", "licserver", "-network");
        assertTrue(order.contains("Option -server can only be used after -network"), order);
        assertFalse(order.contains("Floating"), order);
    }
}
