/*
 * Switches the network license server on or off from the single argument of the command option.
 * parseOptions reads that argument, and run calls ServerControl to enable or disable the server
 * and prints which it does.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.server.ServerControl;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseServerCommand extends LicenseCommand {
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String SHORT_CMD = "ls";
	private static final String LONG_CMD = "licenseServer";
	private static final String DESCRIPTION = "Activate or deactivate the license server on this computer (true/false)";
	/**
	 * Values are matched exactly and case-sensitively: -ls yes enables the server, while TRUE, on,
	 * no or a missing value all disable it.
	 */
	private static final List<String> YES_VALUES = Arrays.asList("true", "yes", "1");
	
	private boolean enableServer = false;
	
	private static final String VERBOSE = "verbose";
	private boolean verbose = false;
	
	private final PrintStream output;
	
	public LicenseServerCommand() {
		super(SHORT_CMD, LONG_CMD, true, DESCRIPTION);
		
		addCommandOption(DefaultOptions.VERBOSE, optVerbose -> {
			this.verbose = true;
		});
		
		this.output = VectorLicenseClient.getOutputPrinter();
	}
	
	@Override
	public boolean isVerbose() {
		return verbose;
	}
	
	@Override
	public void run() {
		if(this.enableServer) {
			output.println("Enabling network server");
			ServerControl.enableNetworkServer();
		} else {
			output.println("Disabling network server");
			ServerControl.disableNetworkServer();
		}
	}
	
	/**
	 * Overrides the handler-based parsing of LicenseCommand and matches options by their short
	 * name instead.
	 */
	public void parseOptions(Option[] options) {
		for(Option option : options) {
			String optionName = option.getOpt();
			switch (optionName) {
				case SHORT_CMD:
				case LONG_CMD:
					String value = option.getValue();
					this.enableServer = YES_VALUES.contains(value);
					break;
				case VERBOSE:
					this.verbose = true;
					break;
				default:
					LOGGER.debug("Got unrecognized command: "+optionName);
					break;
			}
		}
	}
}
