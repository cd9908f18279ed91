/*
 * Checks borrowing, returning, cleanup and repair end to end: each test writes a state file of
 * box, entry and history lines with ClientRun.state, runs client commands with ClientRun.run, then
 * reads the file back. Lines after a box line belong to that box, so box() cuts out one box and
 * the asserts look for quantities, borrowed-until values and history records in it.
 */
package com.vector.licensing.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C9-C12 through the client: borrow, return, cleanup and repair of borrowed licences on the CodeMeter stand-in. */
class BorrowJobsTest {

    /**
     * The local box and the dongle differ in mask, kind and serial; network boxes made by server()
     * share LOCAL's mask and version and differ by server name and serial.
     */
    private static final String LOCAL = "box server=\"\" mask=130 serial=1000001 version=7.10 kind=cmact vm=no";
    private static final String DONGLE = "box server=\"\" mask=3 serial=1234567 version=6.90 kind=dongle vm=no";

    @TempDir
    Path dir;

    /** A box on a network server. */
    private static String server(String name, long serial) {
        return "box server=\"" + name + "\" mask=130 serial=" + serial + " version=7.10 kind=cmact vm=no";
    }

    /** A floating licence entry; pir 31 has vector licence id 12356, pir 32 12357. */
    private static String entry(int pir, int quantity, String rest) {
        // Product code and licence id follow from pir: pir 31 gives product 10010 and id 12325 +
        // 31 = 12356, written as hex 3044 behind four zeros. The rest string adds borrowable or
        // borrowed-until attributes.
        return "entry firm=6000166 product=" + (10010 + pir - 31) + " pir=" + pir + " quantity=" + quantity
                + " expiry=2099-12-31T23:59:59 mstart=600 mend=1020 text=\"Floating " + pir + "\""
                + " prot=\"0000000000000000200000000000000001\" ext0=0000" + Integer.toHexString(12325 + pir).toUpperCase()
                + " " + rest;
    }

    /**
     * A borrowed copy for the local box: one unit, valid to the end of the given day, with source
     * naming the server box as server/mask-serial.
     */
    private static String copy(int pir, String until, String source) {
        return entry(pir, 1, "borrowedUntil=" + until + "T23:59:59 source=\"" + source + "\"");
    }

    /**
     * A transfer record on a server licence; operation 2 with status 0 is what CmLicense keeps as
     * a pending push, operation 3 with status 0 as a pending return.
     */
    private static String history(int index, int operation, int mask, long serial, String until, int status) {
        return "history index=" + index + " operation=" + operation + " mask=" + mask + " serial=" + serial
                + " quantity=1 until=" + until + "T23:59:59 status=" + status;
    }

    /** The lines of one box of the state file, from its box line to the next. */
    private static String box(Path state, String boxLine) throws Exception {
        String text = Files.readString(state);
        // The box is found by its line up to " version", that is server, mask and serial; a box
        // not in the file makes indexOf return -1 and substring throw.
        String rest = text.substring(text.indexOf(boxLine.substring(0, boxLine.indexOf(" version"))));
        int next = rest.indexOf("\nbox ");
        // Without a following box the rest of the file belongs to this one.
        return next < 0 ? rest : rest.substring(0, next);
    }

    @Test
    void borrowCreatesLocalContainerAndMovesOneUnitUntilTheDate() throws Exception {
        LocalDate until = LocalDate.now().plusDays(10);
        Path state = ClientRun.state(dir, DONGLE, server("licserver", 2000001), entry(31, 5, "borrowable=yes"),
                entry(32, 3, "borrowable=yes"));

        // The state holds no local box yet, so -local must create one; only 12356 is named.
        String printed = ClientRun.run("-borrow", "-licenses", "12356", "-until", until.toString(), "-local");

        assertTrue(printed.contains("License 12356 borrowed."), printed);
        assertTrue(printed.contains("Borrowing finished."), printed);
        String listed = ClientRun.run("-list", "-local");
        assertTrue(listed.contains("12356") && listed.contains(until.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))), listed);
        assertFalse(listed.contains("12357"), listed);
        String network = box(state, server("licserver", 2000001));
        // One unit moved off pir 31 (5 to 4), pir 32 is untouched, and the server keeps a
        // confirmed record with status 1.
        assertTrue(network.contains("pir=31 quantity=4") && network.contains("pir=32 quantity=3"), network);
        assertTrue(network.contains("status=1"), network);
    }

    @Test
    void borrowDateWindowAndNothingBorrowable() throws Exception {
        LocalDate today = LocalDate.now();
        Path state = ClientRun.state(dir, LOCAL, server("licserver", 2000001), entry(31, 5, "borrowable=yes"),
                entry(32, 3, "borrowable=no"));

        // Yesterday and today plus 30 days are both refused before anything changes, as the
        // unchanged quantity 5 shows.
        assertTrue(ClientRun.run("-borrow", "-until", today.minusDays(1).toString(), "-local")
                .contains("The borrow date must not be in the past."));
        assertTrue(ClientRun.run("-borrow", "-until", today.plusDays(30).toString(), "-local")
                .contains("The borrow date must be at most 29 days from today."));
        assertTrue(Files.readString(state).contains("pir=31 quantity=5"));

        // the last day of the window is taken; only the borrowable licence moves
        String printed = ClientRun.run("-borrow", "-until", today.plusDays(29).toString(), "-local");
        assertTrue(printed.contains("License 12356 borrowed.") && !printed.contains("12357"), printed);
        assertTrue(box(state, LOCAL).contains("borrowedUntil=" + today.plusDays(29) + "T23:59:59"), Files.readString(state));

        // A new state where no licence is borrowable: the run must not report a finished borrow.
        ClientRun.state(dir, LOCAL, server("licserver", 2000001), entry(31, 5, "borrowable=no"));
        assertFalse(ClientRun.run("-borrow", "-local").contains("Borrowing finished."));
    }

    @Test
    void returnGivesTheUnitBackToTheNetworkLicence() throws Exception {
        Path state = ClientRun.state(dir, LOCAL, DONGLE, server("licserver", 2000001), entry(31, 5, "borrowable=yes"),
                entry(32, 3, "borrowable=yes"));
        // Without -licenses every borrowable licence goes to the local box (5 to 4 and 3 to 2);
        // the second borrow takes another unit of 12357 to the dongle, leaving 1.
        ClientRun.run("-borrow", "-local");
        ClientRun.run("-borrow", "-licenses", "12357", "-dongle");
        assertTrue(box(state, server("licserver", 2000001)).contains("pir=32 quantity=1"));

        // Without a target the return covers the copies in both boxes, and afterwards quantities,
        // histories and borrowed dates are all back where they started.
        String printed = ClientRun.run("-return");

        assertTrue(printed.contains("License 12356 returned.") && printed.contains("Returning finished."), printed);
        String network = box(state, server("licserver", 2000001));
        assertTrue(network.contains("pir=31 quantity=5") && network.contains("pir=32 quantity=3"), network);
        assertFalse(network.contains("history"), network);
        assertFalse(Files.readString(state).contains("borrowedUntil"), Files.readString(state));
    }

    @Test
    void returnMatchesByLicenceIdAndTriesEachMatchingNetworkLicence() throws Exception {
        String until = LocalDate.now().plusDays(5).toString();
        // The copy of 12356 names beta as its source and the copy of 12357 names alpha; only beta
        // holds a confirmed push of one unit from the local serial, while alpha has none.
        Path state = ClientRun.state(dir, LOCAL, copy(31, until, "beta/130-2000002"), copy(32, until, "alpha/130-2000001"),
                server("alpha", 2000001), entry(31, 2, "borrowable=yes"),
                server("beta", 2000002), entry(31, 1, "borrowable=yes"), history(1, 2, 130, 1000001, until, 1));

        String printed = ClientRun.run("-return", "-local");

        // 12356 is found on both servers; the first does not hold its unit, the second takes it back
        assertTrue(printed.contains("License 12356 returned."), printed);
        assertTrue(box(state, server("alpha", 2000001)).contains("pir=31 quantity=2"));
        assertTrue(box(state, server("beta", 2000002)).contains("pir=31 quantity=2"));
        // no network licence has the id of 12357, so its copy stays
        String local = box(state, LOCAL);
        assertFalse(local.contains("pir=31"), local);
        assertTrue(local.contains("pir=32 quantity=1"), local);
    }

    @Test
    void cleanupRemovesOnlyExpiredCopies() throws Exception {
        String later = LocalDate.now().plusDays(5).toString();
        // The copy of 12356 ended on a past day and the copy of 12357 ends in five days; each has
        // a matching confirmed push on the server.
        Path state = ClientRun.state(dir, LOCAL, copy(31, "2020-01-31", "licserver/130-2000001"),
                copy(32, later, "licserver/130-2000001"),
                server("licserver", 2000001), entry(31, 4, "borrowable=yes"), history(1, 2, 130, 1000001, "2020-01-31", 1),
                entry(32, 2, "borrowable=yes"), history(1, 2, 130, 1000001, later, 1));

        String printed = ClientRun.run("-cleanup");

        assertTrue(printed.contains("Cleanup finished."), printed);
        String local = box(state, LOCAL);
        assertFalse(local.contains("pir=31"), local);
        assertTrue(local.contains("pir=32 quantity=1"), local);
        String network = box(state, server("licserver", 2000001));
        // Only the expired unit came back (4 to 5); 12357 stays at 2 on the server and 1 locally.
        assertTrue(network.contains("pir=31 quantity=5") && network.contains("pir=32 quantity=2"), network);
    }

    @Test
    void repairCompletesTransfersInTransit() throws Exception {
        String until = LocalDate.now().plusDays(5).toString();
        // 12356: the unit left the server, the copy never arrived; 12357: the copy was handed back, not confirmed
        Path state = ClientRun.state(dir, LOCAL, entry(32, 0, "borrowedUntil=" + until + "T23:59:59 source=\"licserver/130-2000001\""),
                server("licserver", 2000001), entry(31, 4, "borrowable=yes"), history(1, 2, 130, 1000001, until, 0),
                entry(32, 2, "borrowable=yes"), history(1, 2, 130, 1000001, until, 1), history(2, 3, 130, 1000001, until, 0));

        // For 12356 the local copy is created from the pending push; for 12357 the local copy with
        // quantity 0 is removed and its unit returns to the server (2 to 3).
        String printed = ClientRun.run("-repairBorrowedLicenses");

        assertTrue(printed.contains("Transfer of license 12356 completed.") && printed.contains("Transfer of license 12357 completed."),
                printed);
        String local = box(state, LOCAL);
        assertTrue(local.contains("pir=31 quantity=1") && !local.contains("pir=32"), local);
        String network = box(state, server("licserver", 2000001));
        assertTrue(network.contains("pir=31 quantity=4") && network.contains("pir=32 quantity=3"), network);
        // Counts occurrences of "history" in the server box: of the three records written, one is
        // left, and it is confirmed.
        assertEquals(1, network.split("history").length - 1, network);
        assertTrue(network.contains("status=1"), network);
    }
}
