/*
 * Rewrites a key=value file in place, replacing the values of keys found in the given map and
 * keeping every other line. I/O failures are logged, not thrown.
 */
package com.vector.licensing.client.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class CmIniUpdater {

    private static final Logger LOGGER = LogManager.getLogger();

    static void updateIniFile(Path iniFile, Map<String, String> targetValues) {
        try (Stream<String> lines = Files.lines(iniFile, StandardCharsets.UTF_8)) {
            Collection<String> modifiedLines = lines
                    .map(line -> modifyValue(line, targetValues))
                    .collect(Collectors.toList());
            Files.write(iniFile, modifiedLines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Failed to update CodeMeter Server.ini file. VectorLicenseClient must be run as root for this command.", e);
        }
    }

    private static String modifyValue(String line, Map<String, String> valueMap) {
        // The key is the text before the first "=", taken exactly, so "IsNetworkServer=0" with map
        // value "1" becomes "IsNetworkServer=1", while " IsNetworkServer = 0" is not matched. Keys
        // missing from the file are not added.
        String[] split = line.split("=");
        String key = split[0];
        if (valueMap.containsKey(key)) {
            String changedEntry = key + "=" + valueMap.get(key);
            LOGGER.info("Changing entry: " + changedEntry);
            return changedEntry;
        }
        return line;
    }
}
