/*
 * Clears the server search list from the command line, either keeping the broadcast entry enabled
 * or removing everything. The constructor registers a handler for the optional argument and for
 * the verbose flag. These handlers store their results in fields, and run() reads those fields
 * later, so options must be parsed before run() is called.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.server.SearchList;

import java.io.PrintStream;

import org.apache.commons.cli.Option;

public class RemoveAllServersCommand extends LicenseCommand {

	private static final String SHORT_CMD = "sx";
	private static final String LONG_CMD = "removeAllServers";
	private static final String DESCRIPTION = "Remove all servers from the server search list. Argument can be used to specify whether to enable the broadcast entry (true - default) or disable it (false).";
	private static final String ARG_NAME = "broadcast";
	/**
	 * Defaults to true, so giving the command without an argument keeps broadcast enabled. Only an
	 * explicit value parsed by DefaultOptions.parseBoolean can turn it off.
	 */
	private boolean keepBroadcast = true;
	private boolean verbose = false;

	private static final String PROGRESS_REMOVING = "Removing all servers from server search list (enabling broadcast)";
	private static final String PROGRESS_REMOVING_ALL = "Removing all servers from server search list (disabling broadcast)";

	private final PrintStream output;

	public RemoveAllServersCommand() {
		super(SHORT_CMD, LONG_CMD, true, DESCRIPTION);
		this.setArgName(ARG_NAME);
		// Making the argument optional is what allows a bare invocation that falls back to the
		// broadcast-keeping default.
		this.setOptionalArg(true);
		addOptionHandler(this, this::parseKeepBroadcast);
		addCommandOption(DefaultOptions.VERBOSE, o -> verbose = true);
		output = VectorLicenseClient.getOutputPrinter();
	}

	private void parseKeepBroadcast(Option o) {
		final String argValue = o.getValue();
		// The value is null when the argument is omitted, and in that case keepBroadcast keeps its
		// previous value.
		if (argValue != null) {
			keepBroadcast = DefaultOptions.parseBoolean(argValue);
		}
	}

	@Override
	public void run() {
		// The two branches differ only in the progress text and in which SearchList call clears
		// the list.
		if (keepBroadcast) {
			output.println(PROGRESS_REMOVING);
			SearchList.removeAllKeepBroadcast();
		} else {
			output.println(PROGRESS_REMOVING_ALL);
			SearchList.removeAll();
		}
	}

	@Override
	public boolean isVerbose() {
		return verbose;
	}
}
