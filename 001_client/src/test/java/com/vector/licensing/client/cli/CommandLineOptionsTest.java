/*
 * Checks that CommandLineOptions finds and parses options in any letter case, with one or two
 * leading dashes, and that parse returns the command named first.
 */
package com.vector.licensing.client.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Options are found whatever case the user types. */
class CommandLineOptionsTest {

    @Test
    void caseInsensitiveLookup() {
        CommandLineOptions options = new CommandLineOptions();
        assertEquals("anyLicense", options.getOption("ANYLICENSE").getOpt());
        // Lower-case v finds the option whose short name is V.
        assertEquals("V", options.getOption("v").getOpt());
        assertTrue(options.hasLongOption("--List") && options.hasShortOption("VERBOSE"));
        assertEquals("list", options.parse(new String[] { "-LIST", "-ANYCONTAINER" }).orElseThrow().getName());
        assertEquals("help", options.parse(new String[] { "--HELP" }).orElseThrow().getName());
    }
}
