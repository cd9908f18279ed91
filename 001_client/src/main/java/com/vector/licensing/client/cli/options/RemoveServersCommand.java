/*
 * Removes named servers from the server search list. parseOptions collects every
 * semicolon-separated value of the command option into the servers collection. run() prints one
 * progress line per collected entry and then passes the whole collection to
 * SearchList.removeServers in a single call. Because parsing fills the collection, it must happen
 * before run().
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.server.SearchList;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.cli.Option;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoveServersCommand extends LicenseCommand {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String SHORT_CMD = "sr";
	private static final String LONG_CMD = "removeServers";
	private static final String DESCRIPTION = "Remove servers from the server search list. Use ; to separate multiple servers.";
	private static final String ARG_NAME = "servers";
	/**
	 * Entries accumulate across repeated occurrences of the option, so the collection can hold
	 * duplicates and is never cleared.
	 */
	private final Collection<String> servers;
	private static final String VERBOSE = "verbose";
	private boolean verbose = false;

	private static final String PROGRESS_REMOVING = "Removing %s from server search list%n";

	private final PrintStream output;

	public RemoveServersCommand() {
		super(SHORT_CMD, LONG_CMD, true, DESCRIPTION);
		this.setArgName(ARG_NAME);
		addCommandOption(DefaultOptions.VERBOSE, o -> verbose = true);
		servers = new ArrayList<>();
		output = VectorLicenseClient.getOutputPrinter();
	}

	@Override
	public void run() {
		servers.forEach(s -> output.printf(PROGRESS_REMOVING, s));
		SearchList.removeServers(servers);
	}

	@Override
	public void parseOptions(Option[] options) {
		// Options other than the short or long command name or "verbose" are not rejected; they
		// are only written to the debug log.
		for (Option option : options) {
			final String optionName = option.getOpt();
			switch (optionName) {
			case SHORT_CMD:
			case LONG_CMD:
				String value = option.getValue();
				parseServerSearchList(value);
				break;
			case VERBOSE:
				verbose = true;
				break;
			default:
				// unknown command will be ignored
				LOGGER.debug("Got unrecognized command: " + optionName);
			}
		}
	}

	@Override
	public boolean isVerbose() {
		return verbose;
	}

	private void parseServerSearchList(String argumentValue) {
		// For example, "a;b" yields "a" and "b", and "a;" yields only "a" because split drops
		// trailing empty strings. However, ";a" yields "" and "a", and the empty entry is passed
		// on. The argument must be non-null, because calling split on null throws a
		// NullPointerException.
		final String[] split = argumentValue.split(";");
		servers.addAll(Arrays.asList(split));
	}

}
