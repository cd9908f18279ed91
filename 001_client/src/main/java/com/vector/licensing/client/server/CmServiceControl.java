/*
 * Runs a piece of code while the CodeMeter service is stopped through systemd, then starts the
 * service again.
 */
package com.vector.licensing.client.server;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class CmServiceControl {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ICmServiceControl serviceControl = new SystemdCmServiceControl();

    public void runWithDisabledCmService(Runnable code) {
        try {
            LOGGER.info("Stopping CodeMeter service");
            serviceControl.stopCmService();
            code.run();
        } finally {
            LOGGER.info("Starting CodeMeter service");
            serviceControl.startCmService();
        }
    }
}
