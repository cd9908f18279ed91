package com.vector.licensing.client.licenses.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vector.licensing.client.ClientRun;
import com.vector.licensing.client.com.files.FileAccess;
import com.vector.licensing.client.com.files.VectorContextFile;
import com.vector.licensing.client.model.ELicenseAction;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import licenseserver.LicenseServerStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs C5-C8, C14-C16 as users run them. The licence server stand-in listens where the client's own
 * Endpoints point (endpoints.properties, or VLS_ADDRESS when set) and refuses every request.
 */
class ServerJobsTest {

    private static HttpServer server;

    @TempDir
    Path dir;

    private Path state;

    @BeforeAll
    static void startServer() throws Exception {
        server = LicenseServerStub.start(URI.create(Endpoints.getBase()).getPort());
    }

    @AfterAll
    static void stopServer() {
        LicenseServerStub.stop(server);
    }

    @BeforeEach
    void writeState() throws Exception {
        // Two containers are written. The first is a mask-130 software container with serial
        // 1000001 holding one licence: its pir 11 is the id used in server paths, and its ext0
        // 00003039 is hexadecimal 12345, the id used on the command line. The second is a mask-3
        // dongle with no licence entries. Container serials print as mask-serial, for example
        // 130-1000001 and 3-1234567.
        state = ClientRun.state(dir,
            "box server=\"\" mask=130 serial=1000001 version=7.10 kind=cmact vm=no",
            "entry firm=6000166 product=10001 pir=11 quantity=1 expiry=2099-12-31T23:59:59 mstart=600 mend=1020"
                + " text=\"Analyzer Pro\" prot=\"0010000000000000000000000000000000\" ext0=00003039 ext250=\"\" user=\"\" borrowable=no",
            "box server=\"\" mask=3 serial=1234567 version=6.90 kind=dongle vm=no");
    }

    /**
     * Reads a request file and insists on exactly one context with a valid checksum, the shape
     * every single-container job writes.
     */
    private static VectorContextFile single(Path file) throws Exception {
        List<VectorContextFile> files = new ArrayList<>(FileAccess.readRequestFile(file.toString()).getContextFiles());
        assertEquals(1, files.size());
        assertTrue(files.get(0).isCheckSumValid());
        return files.get(0);
    }

    @Test
    void c5ListOfActivationKeyReportsRefusal() throws Exception {
        // Listing with an activation key queries that key's repository first, so the refusal comes
        // from GET /api/repositories/K1.
        String out = ClientRun.run("-list", "-activationKey", "K1", "-any");
        assertTrue(out.contains("Request refused: GET /api/repositories/K1"), out);
        assertTrue(out.contains("Request to server failed."), out);
    }

    @Test
    void c6Activate() throws Exception {
        String out = ClientRun.run("-activate", "-activationKey", "K1", "-local");
        assertTrue(out.contains("Request refused: GET /api/repositories/K1"), out);
        assertTrue(out.contains("The request to the license server failed.") && out.contains("Activation failed."), out);

        // Without -activationKey the command-line parser stops before any request is made and
        // prints the usage text.
        out = ClientRun.run("-activate", "-local");
        assertTrue(out.contains("Required argument '-activationKey' is missing.") && out.contains("usage:"), out);

        Path file = dir.resolve("act.vlc");
        // Offline activation needs no server. It writes the request with the chosen licence as the
        // activation arguments, the key as the ticket, and the container's serial and decoded
        // buffer.
        out = ClientRun.run("-activate", "-activationKey", "K1", "-local", "-licenses", "12345", "-offline",
            "-outputPath", file.toString());
        assertTrue(out.contains("Activation finished."), out);
        VectorContextFile context = single(file);
        assertEquals(ELicenseAction.ACTIVATE, context.getLicenseAction());
        assertEquals("12345", context.getActivationArguments());
        assertEquals("K1", context.getTicket());
        assertEquals("130-1000001", context.getContainerSerial());
        assertTrue(context.getDecodedBuffer().contains("serial=1000001"));

        String before = Files.readString(file);
        // An existing output file is not replaced: without -overwrite the run fails and the bytes
        // stay as before. With -overwrite the new ticket K2 is written.
        out = ClientRun.run("-activate", "-activationKey", "K2", "-local", "-licenses", "1", "-offline",
            "-outputPath", file.toString());
        assertTrue(out.contains("Activation failed."), out);
        assertEquals(before, Files.readString(file));
        ClientRun.run("-activate", "-activationKey", "K2", "-local", "-licenses", "1", "-offline",
            "-outputPath", file.toString(), "-overwrite");
        assertEquals("K2", single(file).getTicket());

        // Without -outputPath the request goes to a new file. Its path is printed after "Request :
        // " and its name starts with the container serial. It lies outside the temp directory, so
        // the test deletes it.
        out = ClientRun.run("-activate", "-activationKey", "K1", "-local", "-licenses", "12345", "-offline");
        Matcher request = Pattern.compile("Request : (\\S+)").matcher(out);
        assertTrue(request.find(), out);
        Path temp = Path.of(request.group(1));
        assertTrue(temp.getFileName().toString().startsWith("130-1000001"), out);
        assertEquals("12345", single(temp).getActivationArguments());
        Files.delete(temp);
    }

    @Test
    void c7Deactivate() throws Exception {
        // The deactivation targets the local container's licence, so the refused path carries its
        // id 11.
        String out = ClientRun.run("-deactivate", "-local");
        assertTrue(out.contains("Request refused: POST /api/licenses/11/deactivation"), out);
        assertTrue(out.contains("Deactivation failed."), out);

        Path file = dir.resolve("deact.vlc");
        // A licence can be named by its text plus a version. The file then carries both ids: 12345
        // from ext0 and 11 from pir.
        ClientRun.run("-deactivate", "-local", "-licenses", "Analyzer Pro,VERSION=17.0", "-offline", "-outputPath",
            file.toString());
        VectorContextFile context = single(file);
        assertEquals(ELicenseAction.DEACTIVATE, context.getLicenseAction());
        assertEquals(List.of(12345L), List.copyOf(context.getVLicenseIds()));
        assertEquals(List.of(11L), List.copyOf(context.getLicenseIds()));

        // The dongle holds no licences, and the id list 1,2 is rejected as unreadable; each run
        // ends with its own message.
        out = ClientRun.run("-deactivate", "-dongle", "-licenses", "12345");
        assertTrue(out.contains("No license found to deactivate."), out);
        out = ClientRun.run("-deactivate", "-local", "-licenses", "1,2");
        assertTrue(out.contains("The licenses value could not be read."), out);
    }

    @Test
    void c8Reactivate() throws Exception {
        // Reactivation requires -licenses and takes exactly one id. The id 12345 maps to the
        // server path of licence 11, while two ids fail at command-line parsing.
        String out = ClientRun.run("-reactivate", "-local");
        assertTrue(out.contains("Required argument '-licenses' is missing."), out);
        out = ClientRun.run("-reactivate", "-local", "-licenses", "12345");
        assertTrue(out.contains("Request refused: POST /api/licenses/11/reactivation"), out);
        assertTrue(out.contains("Reactivation failed."), out);
        out = ClientRun.run("-reactivate", "-local", "-licenses", "12345,12346");
        assertTrue(out.contains("Error while parsing the command line.") && out.contains("Failed to parse licenses."), out);

        Path file = dir.resolve("react.vlc");
        ClientRun.run("-reactivate", "-local", "-licenses", "12345", "-offline", "-outputPath", file.toString());
        assertEquals(ELicenseAction.REACTIVATE, single(file).getLicenseAction());
    }

    @Test
    void c14Update() throws Exception {
        String before = Files.readString(state);
        // The update-info request is refused, and the container state file stays byte for byte the
        // same.
        String out = ClientRun.run("-update", "-local");
        assertTrue(out.contains("Request refused: POST /api/containers/130-1000001/updateinfo"), out);
        // An unsuccessful update-info reply ends the update quietly.
        assertTrue(out.contains("Update finished."), out);
        assertEquals(before, Files.readString(state));

        Path file = dir.resolve("update.vlc");
        // Offline update without -local writes one context per container. The file therefore holds
        // both the software container and the dongle, each with an UPDATE action and a valid
        // checksum.
        ClientRun.run("-update", "-offline", "-outputPath", file.toString());
        List<String> serials = new ArrayList<>();
        for (VectorContextFile context : FileAccess.readRequestFile(file.toString()).getContextFiles()) {
            assertEquals(ELicenseAction.UPDATE, context.getLicenseAction());
            assertTrue(context.isCheckSumValid());
            serials.add(context.getContainerSerial());
        }
        assertTrue(serials.size() == 2 && serials.containsAll(List.of("130-1000001", "3-1234567")), serials.toString());
    }

    @Test
    void c15Upload() throws Exception {
        Path request = dir.resolve("deact.vlc");
        // Uploading a saved deactivation request prints its response path, deact.vlu beside the
        // request, and then replays the deactivation online.
        ClientRun.run("-deactivate", "-local", "-offline", "-outputPath", request.toString());
        String out = ClientRun.run("-upload", "-uploadFile", request.toString());
        assertTrue(out.contains("Response: " + dir.resolve("deact.vlu")), out);
        assertTrue(out.contains("Request refused: POST /api/licenses/11/deactivation"), out);
        assertTrue(out.contains("Upload started.") && out.contains("Upload failed."), out);

        Path tampered = dir.resolve("tampered.vlc");
        // Changing the container serial breaks the checksum, so the upload fails before it starts.
        Files.writeString(tampered, Files.readString(request).replace("<Container>130-1000001", "<Container>130-1000002"));
        out = ClientRun.run("-upload", "-uploadFile", tampered.toString());
        assertTrue(out.contains("Upload failed.") && !out.contains("Upload started."), out);

        Path activation = dir.resolve("act.vlc");
        ClientRun.run("-activate", "-activationKey", "K1", "-local", "-licenses", "12345", "-offline", "-outputPath",
            activation.toString());
        // An activation request is replayed by first looking up the repository of its ticket.
        out = ClientRun.run("-upload", "-uploadFile", activation.toString());
        assertTrue(out.contains("Request refused: GET /api/repositories/K1") && out.contains("Request to server failed."), out);

        out = ClientRun.run("-upload", "-uploadFile", dir.resolve("missing.vlc").toString());
        assertTrue(out.contains("does not exist."), out);

        Path repair = dir.resolve("repair.vlc");
        // A repair request uploads to the container's repair path. A refused reply must not also
        // report that the upload finished.
        ClientRun.run("-repair", "-local", "-offline", "-outputPath", repair.toString());
        out = ClientRun.run("-upload", "-uploadFile", repair.toString());
        assertTrue(out.contains("Request refused: POST /api/containers/130-1000001/repair"), out);
        assertTrue(out.contains("Upload failed.") && !out.contains("Upload finished."), out);
    }

    @Test
    void c16Repair() throws Exception {
        // Repair targets the container rather than a licence, so its path uses the serial
        // 130-1000001.
        String out = ClientRun.run("-repair", "-local");
        assertTrue(out.contains("Request refused: POST /api/containers/130-1000001/repair"), out);
        assertTrue(out.contains("Repair failed."), out);

        Path file = dir.resolve("repair.vlc");
        // Offline repair succeeds without a server and writes a single REPAIR context.
        out = ClientRun.run("-repair", "-local", "-offline", "-outputPath", file.toString());
        assertTrue(out.contains("Repair finished."), out);
        assertEquals(ELicenseAction.REPAIR, single(file).getLicenseAction());
        assertFalse(out.contains("Repair failed."), out);

        // without -outputPath the request goes to a new temp file
        out = ClientRun.run("-repair", "-local", "-offline");
        assertTrue(out.contains("Repair finished."), out);
    }
}
