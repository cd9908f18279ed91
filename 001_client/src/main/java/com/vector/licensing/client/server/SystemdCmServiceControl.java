/*
 * Stops and starts codemeter.service with systemctl. The process output is discarded and failures
 * are only logged, so callers continue either way.
 */
package com.vector.licensing.client.server;

class SystemdCmServiceControl implements ICmServiceControl {

    private static final String SYSTEMCTL = "systemctl";
    private static final String SYSTEMCTL_STOP = "stop";
    private static final String SYSTEMCTL_START = "start";
    private static final String CODEMETER_SERVICE = "codemeter.service";
    private static final String ERROR_STOPPING = "Error occurred while stopping CodeMeter server";
    /**
     * The launcher fills in the exit code for %d, and for %s the stderr, or the stdout if stderr
     * is empty.
     */
    private static final String ERROR_STOPPING_NO_SUCCESS = "Failed to stop CodeMeter service. Exit code %d.\n" +
            "Please manually stop CodeMeter service before executing this command.\nOutput was: \n%s";
    private static final String ERROR_STARTING = "Error occurred while starting CodeMeter server";
    private static final String ERROR_STARTING_NO_SUCCESS = "Failed to start CodeMeter service. Exit code %d.\n" +
            "Please manually start CodeMeter service after executing this command.\nOutput was: \n%s";

    @Override
    public void stopCmService() {
        // Nothing is returned to the caller, so a failed stop does not keep the caller's code from
        // running.
        new ProcessLauncher(SYSTEMCTL, SYSTEMCTL_STOP, CODEMETER_SERVICE)
                .runGetOutput(ERROR_STOPPING, ERROR_STOPPING_NO_SUCCESS);
    }

    @Override
    public void startCmService() {
        new ProcessLauncher(SYSTEMCTL, SYSTEMCTL_START, CODEMETER_SERVICE)
                .runGetOutput(ERROR_STARTING, ERROR_STARTING_NO_SUCCESS);
    }
}
