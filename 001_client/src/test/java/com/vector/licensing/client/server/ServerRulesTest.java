/*
 * Checks three parsing rules: how the ini updater matches keys, how the name-list CSV reader finds
 * its delimiter and column, and which strings read as false.
 */
package com.vector.licensing.client.server;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vector.licensing.client.cli.options.DefaultOptions;
import com.vector.licensing.client.util.NameListCsvReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules the server and name-list commands rest on. */
class ServerRulesTest {

    @TempDir
    Path dir;

    @Test
    void iniUpdaterReplacesOnlyExactKeys() throws Exception {
        Path ini = Files.writeString(dir.resolve("Server.ini"),
                "[General]\nIsNetworkServer=0\nLogLicenseTracking = 0\nNetworkPort=22350\n\nX=a=b\n");

        // Only a key written exactly as key=value is replaced. LogLicenseTracking, with spaces
        // around the equals sign, keeps 0, and the blank line and the line with two equals signs
        // come back unchanged.
        CmIniUpdater.updateIniFile(ini, Map.of("IsNetworkServer", "1", "LogLicenseTracking", "1"));

        assertEquals(List.of("[General]", "IsNetworkServer=1", "LogLicenseTracking = 0", "NetworkPort=22350", "", "X=a=b"),
                Files.readAllLines(ini));
        // A missing ini file is neither an error nor created.
        assertDoesNotThrow(() -> CmIniUpdater.updateIniFile(dir.resolve("missing.ini"), Map.of("X", "1")));
        assertFalse(Files.exists(dir.resolve("missing.ini")));
    }

    @Test
    void csvReaderPicksDelimiterAndUsernameColumn() throws Exception {
        // The semicolon file's mail value holds a comma, yet names come out whole, so the
        // delimiter is taken from the header. Quotes around a name are removed, and a header
        // without a Username column throws IllegalArgumentException.
        Path semicolon = Files.writeString(dir.resolve("a.csv"), "Id;Username;Mail\n1;anna;a@x,y\n2;bob;b@x\n");
        Path comma = Files.writeString(dir.resolve("b.csv"), "Username,Mail\n\"carl\",c@x\n");
        Path noColumn = Files.writeString(dir.resolve("c.csv"), "Name,Mail\ncarl,c@x\n");

        assertEquals(List.of("anna", "bob"), List.copyOf(NameListCsvReader.readCsvFile(semicolon)));
        assertEquals(List.of("carl"), List.copyOf(NameListCsvReader.readCsvFile(comma)));
        assertThrows(IllegalArgumentException.class, () -> NameListCsvReader.readCsvFile(noColumn));
    }

    @Test
    void booleanOptionValues() {
        for (String no : List.of("false", "no", "0")) {
            assertFalse(DefaultOptions.parseBoolean(no), no);
        }
        // Only false, no and 0 in lower case read as false; upper-case FALSE and other words, such
        // as off, read as true.
        for (String yes : List.of("true", "yes", "FALSE", "off")) {
            assertTrue(DefaultOptions.parseBoolean(yes), yes);
        }
    }
}
