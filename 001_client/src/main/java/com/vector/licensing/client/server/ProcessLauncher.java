package com.vector.licensing.client.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs an external command from the given argv with no shell. Errors are logged, never thrown.
 */
class ProcessLauncher {

    private static final Logger LOGGER = LogManager.getLogger();

    private final String[] arguments;

    public ProcessLauncher(String... arguments) {
        this.arguments = arguments;
    }

    public boolean runCheckReturn(String genericError, String errorNotSuccessful) {
        return run(genericError, errorNotSuccessful).returnCode == 0;
    }

    public List<String> runGetOutput(String genericError, String errorNotSuccessful) {
        return run(genericError, errorNotSuccessful).stdOut;
    }

    /**
     * An interrupt while waiting is logged like a launch failure and gives the error result.
     */
    private ProcessLaunchResult run(String genericError, String errorNotSuccessful) {
        ProcessBuilder pb = new ProcessBuilder(arguments);
        try {
            Process process = pb.start();

            return waitSuccessfulResult(process, errorNotSuccessful);
        } catch (IOException | InterruptedException e) {
            LOGGER.error(genericError, e);
            return ProcessLaunchResult.error();
        }
    }

    /**
     * Reads stdout, and stderr on a second thread, while the process runs, so that neither pipe can fill
     * and block it; then waits for its exit. On a nonzero exit the log shows stderr, or stdout if stderr
     * is empty. The template gets the exit code as %d and that output as %s.
     */
    private static ProcessLaunchResult waitSuccessfulResult(Process process, String errorTemplate) throws IOException, InterruptedException {
        CompletableFuture<List<String>> stdErr = CompletableFuture.supplyAsync(() -> IOUtils.readLines(process.getErrorStream(), StandardCharsets.UTF_8));
        List<String> stdOut = IOUtils.readLines(process.getInputStream(), StandardCharsets.UTF_8);
        int result = process.waitFor();
        if (result != 0) {
            List<String> lines = stdErr.join();
            if (lines.isEmpty()) {
                lines.addAll(stdOut);
            }
            String processResult = String.join("\n", lines);
            String logMessage = String.format(errorTemplate, result, processResult);
            LOGGER.error(logMessage);
        }

        return new ProcessLaunchResult(result, stdOut);
    }
}
