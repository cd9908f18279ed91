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

/**
 * Adds servers to the server search list. The command's own argument is a ';'-separated server
 * list.
 */
public class AddServersCommand extends LicenseCommand {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The ShortCommand for this option. */
	private static final String SHORT_CMD = "sa";

	/** The LongCommand for this option. */
	private static final String LONG_CMD = "addServers";

	private static final String DESCRIPTION = "Add servers to the server search list. Use ; to separate multiple servers.";

	private static final String ARG_NAME = "servers";

	/** Name of the verbose option. */
	private static final String VERBOSE = "verbose";

	/** Value for the option. */
	private final Collection<String> servers;

	/**
	 * Specifies whether log data will be printed to the console.
	 *
	 */
	private boolean verbose = false;

	private static final String PROGRESS_ADDING = "Adding %s to server search list%n";

	/** Output stream to write user information to the console. */
	private final PrintStream output;

	/**
	 * Constructs an instance of this class.
	 */
	public AddServersCommand() {
		super(SHORT_CMD, LONG_CMD, true, DESCRIPTION);

		setArgName(ARG_NAME);

		addCommandOption(DefaultOptions.VERBOSE, o -> verbose = true);

		servers = new ArrayList<>();

		output = VectorLicenseClient.getOutputPrinter();
	}

	@Override
	public void run() {
		// Each server is echoed before the whole list is handed over in one call.
		servers.forEach(s -> output.printf(PROGRESS_ADDING, s));
		SearchList.addServers(servers);
	}

	/**
	 * Both the short and long command names carry the server list. Repeated occurrences keep
	 * appending. Unknown options are only logged.
	 */
	@Override
	public void parseOptions(final Option[] options) {
		for (final Option option : options) {
			final String optionName = option.getOpt();

			switch (optionName) {
			case VERBOSE:
				verbose = true;
				break;

			case SHORT_CMD:
			case LONG_CMD:
				final String value = option.getValue();
				parseServerSearchList(value);
				break;

			default:
				LOGGER.debug("Got unrecognized command: " + optionName);
				break;
			}
		}
	}

	@Override
	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * Parse the value for option {@link #ARG_NAME}.
	 *
	 * @param argumentValue the value to parse
	 */
	private void parseServerSearchList(final String argumentValue) {
		// "srv1;srv2" gives two entries. Entries are not trimmed or de-duplicated here.
		final String[] split = argumentValue.split(";");
		servers.addAll(Arrays.asList(split));
	}
}
