/*
 * Drives the name-list commands through the client: building a name-list JSON file from a CSV and
 * inline names, importing a list the client creates on the fly, and importing an existing file.
 * Imports land in the cmu-imported directory beside the path in $CODEMETER_STATE, one file per
 * name-list id, so the setup empties that directory before each test. The users helper reads the
 * names back from /NameList/Users in the order the file holds them.
 */
package com.vector.licensing.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C20-C22 through the client; imports go to the cmu stand-in, which keeps a copy per name list id. */
class NameListJobsTest {

    /**
     * Resolved once from the environment; without CODEMETER_STATE set, Paths.get gets null and the
     * class cannot be initialised, so no test runs.
     */
    private static final Path IMPORTED = Paths.get(System.getenv("CODEMETER_STATE")).resolveSibling("cmu-imported");

    @TempDir
    Path dir;

    @BeforeEach
    void state() throws Exception {
        // Two local entries, products 10001 and 10002, give the -local selection in
        // createNameListFileErrors two licences.
        ClientRun.state(dir,
                "box server=\"\" mask=130 serial=1000001 version=7.10 kind=cmact vm=no",
                "entry firm=6000166 product=10001 pir=11 quantity=1 expiry=2099-12-31T23:59:59 mstart=600 mend=1020"
                        + " text=\"A\" prot=\"0010000000000000000000000000000000\" ext0=00003039 ext250=\"\" user=\"\" borrowable=no",
                "entry firm=6000166 product=10002 pir=12 quantity=1 expiry=2099-12-31T23:59:59 mstart=600 mend=1020"
                        + " text=\"B\" prot=\"0010000000000000000000000000000000\" ext0=0000303A ext250=\"\" user=\"\" borrowable=no");
        // Files from earlier imports would otherwise remain, and
        // importNameListWritesTempFileAndImportsIt reads whichever file it finds first.
        if (Files.isDirectory(IMPORTED)) {
            try (Stream<Path> files = Files.list(IMPORTED)) {
                // The cast turns the stream into an Iterable so the files can be deleted in a
                // plain loop, where Files.delete may throw its checked IOException.
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.delete(file);
                }
            }
        }
    }

    private static List<String> users(Path file) throws Exception {
        List<String> names = new ArrayList<>();
        // at returns a missing node for an absent path and iterating it yields nothing, so a file
        // without users gives an empty list.
        new ObjectMapper().readTree(file.toFile()).at("/NameList/Users").forEach(u -> names.add(u.get("Name").asText()));
        return names;
    }

    @Test
    void createNameListFileFromCsvAndList() throws Exception {
        // A header line Id;Username, then one user per line; the test expects the Username values
        // carl and dora.
        Path csv = Files.writeString(dir.resolve("users.csv"), "Id;Username\n1;carl\n2;dora\n");
        Path out = Files.createDirectory(dir.resolve("out"));

        // Names from the CSV must come before those from -nameList in the written list, as the
        // assertion below requires.
        String printed = ClientRun.run("-createNameListFile", "-nameListFile", csv.toString(), "-nameList", "anna;bob",
                "-licenses", "12345", "-ignoreCase", "false", "-outputPath", out.toString());
        assertTrue(printed.contains("Creating the name list for license 12345."), printed);
        Path file;
        try (Stream<Path> files = Files.list(out)) {
            // reduce throws as soon as a second file appears and orElseThrow fails on an empty
            // directory, so exactly one file must be written.
            file = files.reduce((a, b) -> { throw new AssertionError("more than one file"); }).orElseThrow();
        }
        assertEquals(List.of("carl", "dora", "anna", "bob"), users(file));
        JsonNode list = new ObjectMapper().readTree(file.toFile()).get("NameList");
        // -ignoreCase false is stored as IgnoreCase, and FirmCode matches the firm 6000166 of the
        // chosen entry.
        assertFalse(list.get("IgnoreCase").asBoolean());
        assertEquals(6000166, list.get("FirmCode").asLong());
    }

    @Test
    void createNameListFileErrors() throws Exception {
        Path single = dir.resolve("one.json");
        // Two licences cannot go to one file; no names at all prints the help.
        assertFalse(ClientRun.run("-createNameListFile", "-nameList", "anna", "-local", "-outputPath", single.toString())
                .contains("Creating"));
        // Neither failed run may leave the output file behind.
        assertFalse(Files.exists(single));
        String printed = ClientRun.run("-createNameListFile", "-licenses", "12345", "-outputPath", single.toString());
        assertTrue(printed.contains("usage:"), printed);
        assertFalse(Files.exists(single));
    }

    @Test
    void importNameListWritesTempFileAndImportsIt() throws Exception {
        // -importNameList writes its own temporary JSON file and, with -verbose, prints its path;
        // the regex captures that path so the finally block can delete it.
        String printed = ClientRun.run("-importNameList", "-nameList", "anna", "-licenses", "12346", "-verbose");
        Matcher written = Pattern.compile("Name list file written: (.*\\.json)").matcher(printed);
        assertTrue(written.find(), printed);
        Path temp = Paths.get(written.group(1));
        try {
            assertTrue(printed.contains("imported."), printed);
            // The setup emptied the directory, so the first file found is the one this import
            // wrote.
            try (Stream<Path> files = Files.list(IMPORTED)) {
                assertEquals(List.of("anna"), users(files.findFirst().orElseThrow()));
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    @Test
    void importNameListFile() throws Exception {
        // A hand-written file with NameListId 7; the import is then checked in namelist-7.json,
        // the per-id file name.
        Path file = Files.writeString(dir.resolve("n7.json"), "{\"NameList\":{\"FirmCode\":6000166,\"FormatVersion\":1,"
                + "\"Mode\":\"User\",\"NameListId\":7,\"Users\":[{\"Name\":\"x\"}],\"IgnoreCase\":true}}");

        assertTrue(ClientRun.run("-importNameListFile", file.toString()).contains("Name list file " + file + " imported."));
        assertEquals(List.of("x"), users(IMPORTED.resolve("namelist-7.json")));

        // A path that does not exist prints no success message, and a missing value is reported
        // under the short option name nf.
        assertFalse(ClientRun.run("-importNameListFile", dir.resolve("missing.json").toString()).contains("imported"));
        assertTrue(ClientRun.run("-importNameListFile").contains("Missing argument for option: nf"));
    }
}
