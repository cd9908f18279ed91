/*
 * Turns the CodeMeter network server on or off by setting IsNetworkServer and LogLicenseTracking
 * in Server.ini under /etc. Each call stops the CodeMeter service through systemd, rewrites the
 * file through CmIniUpdater, and starts the service again, even when the update throws.
 */
package com.vector.licensing.client.server;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerControl {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Path CM_SERVER_INI = Paths.get("/etc", "wibu", "CodeMeter", "Server.ini");
    private static final String KEY_NETWORK_SERVER = "IsNetworkServer";
    private static final String KEY_LICENSE_TRACKING = "LogLicenseTracking";

    private static final String VALUE_ENABLED = "1";
    private static final String VALUE_DISABLED = "0";

    private static final Map<String,String> ENABLE_NETWORK_SERVER;
    private static final Map<String,String> DISABLE_NETWORK_SERVER;
    static {
        Map<String, String> enableValues = new HashMap<>();
        enableValues.put(KEY_NETWORK_SERVER, VALUE_ENABLED);
        enableValues.put(KEY_LICENSE_TRACKING, VALUE_ENABLED);
        ENABLE_NETWORK_SERVER = Collections.unmodifiableMap(enableValues);

        Map<String, String> disableValues = new HashMap<>();
        disableValues.put(KEY_NETWORK_SERVER, VALUE_DISABLED);
        disableValues.put(KEY_LICENSE_TRACKING, VALUE_DISABLED);
        DISABLE_NETWORK_SERVER = Collections.unmodifiableMap(disableValues);
    }

    public static void enableNetworkServer() {
        CmServiceControl control = new CmServiceControl();
        control.runWithDisabledCmService(
                () -> {
                    LOGGER.info("Writing INI File: " + CM_SERVER_INI);
                    // Only lines that already hold these keys change; a key absent from the file
                    // stays absent. A write failure is logged, and the restart still follows.
                    CmIniUpdater.updateIniFile(CM_SERVER_INI, ENABLE_NETWORK_SERVER);
                }
        );
    }

    public static void disableNetworkServer() {
        CmServiceControl control = new CmServiceControl();
        control.runWithDisabledCmService(
                () -> {
                    LOGGER.info("Writing INI File: " + CM_SERVER_INI);
                    CmIniUpdater.updateIniFile(CM_SERVER_INI, DISABLE_NETWORK_SERVER);
                }
        );
    }
}
