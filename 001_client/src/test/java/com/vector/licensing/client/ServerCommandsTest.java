/*
 * Runs the server commands through the client: switching the network server, editing the server
 * search list and checking servers. The systemctl and cmu commands found on PATH write their files
 * into the directory of $CODEMETER_STATE, so the tests delete those files first and read them back
 * afterwards to see what was run. SearchList is also called directly, both to read the list that
 * the commands changed and to seed it before a check.
 */
package com.vector.licensing.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vector.licensing.client.server.SearchList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * C17-C19 through the client, with the cmu and systemctl stand-ins on PATH (their files lie beside
 * $CODEMETER_STATE, set by the pom).
 */
class ServerCommandsTest {

    /**
     * Parent directory of the state file; systemctl.log and cmu-serversearchlist.txt live here.
     */
    private static final Path STUB_DIR = Paths.get(System.getenv("CODEMETER_STATE")).getParent();

    @TempDir
    Path dir;

    @Test
    void licenseServerStopsWritesAndStartsService() throws Exception {
        // The command edits the fixed system path; never run it against a real installation.
        Assumptions.assumeFalse(Files.exists(Paths.get("/etc/wibu/CodeMeter/Server.ini")));
        // Deleted first so the log holds only this test's calls.
        Path log = STUB_DIR.resolve("systemctl.log");
        Files.deleteIfExists(log);

        assertTrue(ClientRun.run("-licenseServer", "true").contains("Enabling network server"));
        assertTrue(ClientRun.run("-LICENSESERVER", "false").contains("Disabling network server"));
        // Each switch stops the service and starts it again, so two calls leave four lines in this
        // order.
        assertEquals(List.of("stop codemeter.service", "start codemeter.service", "stop codemeter.service",
                "start codemeter.service"), Files.readAllLines(log));
    }

    @Test
    void serverSearchListIsChangedThroughCmu() throws Exception {
        Files.deleteIfExists(STUB_DIR.resolve("cmu-serversearchlist.txt"));

        assertTrue(ClientRun.run("-addServers", "srv1;srv2").contains("Adding srv2 to server search list"));
        assertEquals(List.of("255.255.255.255", "srv1", "srv2"), SearchList.getSearchList());
        ClientRun.run("-removeServers", "srv1");
        assertEquals(List.of("255.255.255.255", "srv2"), SearchList.getSearchList());
        ClientRun.run("-removeAllServers");
        assertEquals(List.of("255.255.255.255"), SearchList.getSearchList());
        ClientRun.run("-removeAllServers", "false");
        assertEquals(List.of(), SearchList.getSearchList());

        // a list longer than a pipe holds is read whole, not waited on
        List<String> many = IntStream.range(0, 8000).mapToObj(i -> "server" + i + ".example").collect(Collectors.toList());
        Files.write(STUB_DIR.resolve("cmu-serversearchlist.txt"), many);
        assertEquals(many, assertTimeoutPreemptively(Duration.ofSeconds(20), SearchList::getSearchList));
    }

    @Test
    void checkServersReportsCodeMeterOrPing() throws Exception {
        ClientRun.state(dir, "box server=\"licserver\" mask=130 serial=2000001 version=7.10 kind=cmact vm=no");
        Files.deleteIfExists(STUB_DIR.resolve("cmu-serversearchlist.txt"));
        // Seeds the list directly: licserver matches the box in the state, and a name under the
        // reserved .invalid domain cannot resolve.
        SearchList.addServers(List.of("licserver", "nosuchhost.invalid"));

        // With -server only that host is checked and the output is a single line.
        assertEquals("licserver: license server reachable.", ClientRun.run("-checkServers", "-server", "licserver").trim());
        String all = ClientRun.run("-checkServers");
        assertTrue(all.contains("licserver: license server reachable."), all);
        assertTrue(all.contains("nosuchhost.invalid: host not reachable."), all);
        // Without -server every list entry is checked except the broadcast address.
        assertFalse(all.contains("255.255.255.255"), all);
    }
}
