/*
 * Checks the delete-container command, which asks for confirmation on standard input: the typed
 * text is fed in through answer, and the state file shows whether the local box lost its entry
 * while the dongle kept its own.
 */
package com.vector.licensing.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C23 through the client: the local containers are emptied once the user types delete. */
class DeleteContainerJobTest {

    @TempDir
    Path dir;

    private Path state() throws Exception {
        // One local box with pir 11 and one dongle with pir 21, so the test can tell which kind is
        // emptied.
        return ClientRun.state(dir,
                "box server=\"\" mask=130 serial=1000001 version=7.10 kind=cmact vm=no",
                "entry firm=6000166 product=10001 pir=11 quantity=1 expiry=2099-12-31T23:59:59 mstart=600 mend=1020"
                        + " text=\"A\" prot=\"0010000000000000000000000000000000\" ext0=00003039",
                "box server=\"\" mask=3 serial=1234567 version=6.90 kind=dongle vm=no",
                "entry firm=6000166 product=10003 pir=21 quantity=1 expiry=2099-12-31T23:59:59 mstart=600 mend=1020"
                        + " text=\"B\" prot=\"0010000000000000800000000000000000\" ext0=0000303B");
    }

    private static String answer(String typed) throws Exception {
        InputStream in = System.in;
        // The client reads only the typed text; System.in is restored in finally for the next
        // test.
        System.setIn(new ByteArrayInputStream(typed.getBytes(StandardCharsets.UTF_8)));
        try {
            return ClientRun.run("-deleteContainer");
        } finally {
            System.setIn(in);
        }
    }

    @Test
    void typingDeleteEmptiesTheLocalContainers() throws Exception {
        Path state = state();

        String printed = answer("delete\n");

        assertTrue(printed.contains("Deleting finished."), printed);
        String text = Files.readString(state);
        // Only the local box is emptied; the dongle's entry survives.
        assertFalse(text.contains("pir=11"), text);
        assertTrue(text.contains("pir=21"), text);
    }

    @Test
    void anyOtherAnswerAbortsAndChangesNothing() throws Exception {
        Path state = state();
        String before = Files.readString(state);

        // The check is exact: "Delete" with a capital letter aborts just as "no" does.
        for (String typed : new String[] { "Delete\n", "no\n" }) {
            String printed = answer(typed);
            assertTrue(printed.contains("Aborted.") && !printed.contains("Deleting"), printed);
        }
        // The file must be unchanged byte for byte after both aborts.
        assertEquals(before, Files.readString(state));
    }
}
