/*
 * Implements the version command, which takes no options and prints the client's VERSION constant
 * through the shared output printer using the localized version output pattern.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;

import java.io.PrintStream;
import java.text.MessageFormat;

public class VersionCommand extends LicenseCommand {

	private static final String SHORT_CMD = "V";
	private static final String LONG_CMD = "version";

	public VersionCommand() {
		super(SHORT_CMD, LONG_CMD, false, Messages.getString("cli.version.description"));
	}

	@Override
	public boolean isVerbose() {
		// Always false, because this command registers no verbose option.
		return false;
	}

	@Override
	public void run() {
		final PrintStream printer = VectorLicenseClient.getOutputPrinter();
		// The version is a fixed constant, not read at run time.
		printer.println(MessageFormat.format(Messages.getString("cli.version.output"), VectorLicenseClient.VERSION));
	}
}
