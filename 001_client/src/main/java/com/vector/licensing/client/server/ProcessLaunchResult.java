/*
 * Holds the exit code and standard output of one process run; error() marks a run that never
 * completed, with code -1 and no output.
 */
package com.vector.licensing.client.server;

import java.util.Collections;
import java.util.List;

class ProcessLaunchResult {

    final int returnCode;
    final List<String> stdOut;

    ProcessLaunchResult(int returnCode, List<String> stdOut) {
        this.returnCode = returnCode;
        this.stdOut = stdOut;
    }

    static ProcessLaunchResult error() {
        return new ProcessLaunchResult(-1, Collections.emptyList());
    }
}
