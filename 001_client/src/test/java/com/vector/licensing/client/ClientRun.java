/*
 * Test helper that points the client at a state file and runs one client command in this JVM,
 * capturing everything it prints.
 */
package com.vector.licensing.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs the client as its users do: VectorLicenseClient.main parses the arguments and starts the command
 * thread, which is joined. Returns what the client printed to stdout and stderr.
 */
public final class ClientRun {

    private ClientRun() {
    }

    /** Writes the CodeMeter stand-in state for the next runs and returns its path. */
    public static Path state(Path dir, String... lines) throws IOException {
        Path file = dir.resolve("codemeter.state");
        Files.write(file, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        // A system property is process-wide, so the file stays in use until the next call to
        // state.
        System.setProperty("codemeter.state", file.toString());
        return file;
    }

    /**
     * Synchronized because each run swaps the process-wide System.out, System.err and static
     * client fields.
     */
    public static synchronized String run(String... args) throws Exception {
        // Setting these static fields to null keeps objects from an earlier run out of the next
        // one.
        for (String name : new String[] { "containerManager", "outputStream", "eventManager", "licenseRepository" }) {
            Field field = VectorLicenseClient.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        // Threads alive before the call are remembered so only command threads started by this run
        // are joined.
        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        try {
            VectorLicenseClient.main(args);
            // A command thread that has already ended is no longer listed and needs no join; each
            // live one gets up to 60 s.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("Command_") && !earlier.contains(thread)) {
                    thread.join(60000L);
                    if (thread.isAlive()) {
                        throw new AssertionError("Command still running after 60 s: " + String.join(" ", args));
                    }
                }
            }
        } finally {
            // Restored in finally so a failing run does not leave later output captured.
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
