/*
 * Reactivates chosen licenses on one container, either online or as an offline request. Handlers
 * fill the fields during parsing. run requires an id list, resolves one target container from the
 * local, dongle or serial choice and builds an online or offline context. It adds the target's
 * licenses whose ids were listed, then runs the action through a LicenseCommandExecutor. Bad input
 * is reported as a parse error followed by the help.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.actions.model.LicenseOfflineReactivationContext;
import com.vector.licensing.client.actions.model.LicenseReactivationContext;
import com.vector.licensing.client.manager.events.EventManager;
import com.vector.licensing.client.model.IContainer;

import java.io.PrintStream;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReactivationCommand extends LicenseCommand {
	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = -3247752945623482831L;
	private static final String SHORT_CMD = "ra";
	private static final String LONG_CMD = "reactivate";
	/**
	 * One or more decimal ids separated by semicolons: 12;345 matches, while 12; or 12,345 or an
	 * empty string do not.
	 */
	private static final String licenseIdPattern = "^([0-9]+)(;[0-9]+)*$";

	private static final String LICENSES = "licenses";
	private String licensesValue = "";
	
	private boolean local = false;
	private boolean dongle = false;
	private boolean verbose = false;
	private String deviceSerial = "";
	
	private boolean offline = false;
	
	private boolean overwrite = false;
	private String outputPathValue = "";
	
	private final PrintStream output;
	private final EventManager eventManager;
	
	public ReactivationCommand() {
		super(SHORT_CMD, LONG_CMD, false, "Reactivate a license on given container.");
		
		addCommandOption(DefaultOptions.LICENSES, optLicenses -> {
			this.licensesValue = optLicenses.getValue();
		});
		// The target options come from a shared group, so their handlers are registered separately
		// with addOptionHandler, while the group supplies the options themselves to parsing and
		// help.
		addCommandOptionGroup(DefaultOptions.GROUP_TARGET);
		addOptionHandler(DefaultOptions.LOCAL, optLocal -> this.local = true);
		addOptionHandler(DefaultOptions.DONGLE, optDongle -> this.dongle = true);
		addOptionHandler(DefaultOptions.DEVICE_SERIAL, optSerial -> {
			this.deviceSerial = optSerial.getValue();
		});
		addCommandOption(DefaultOptions.OFFLINE, optOffline -> {
			this.offline = true;
		});
		addCommandOption(DefaultOptions.OUTPUT_PATH, optOutput -> {
			this.outputPathValue = optOutput.getValue();
		});
		addCommandOption(DefaultOptions.OVERWRITE, optOverwrite -> {
			this.overwrite = true;
		});
		addCommandOption(DefaultOptions.VERBOSE, optVerbose -> {
			this.verbose = true;
		});
		
		this.output = VectorLicenseClient.getOutputPrinter();
		this.eventManager = VectorLicenseClient.getEventManager();
	}

	@Override
	public void run() {
		try {
			if( this.licensesValue.isBlank() ) {
				throw new IllegalArgumentException("Required argument '-"+LICENSES+"' is missing.");
			}
			
			ContainerSelection containerSelection = new ContainerSelection(VectorLicenseClient.getContainerManager());
			// Null when the choice does not resolve to a single container, which becomes the
			// reactivation.containerRequired parse error below.
			IContainer target = containerSelection.selectSingleContainer(this.local, this.dongle, this.deviceSerial);
			
			if( target == null ) {
				throw new IllegalArgumentException(Messages.getString("reactivation.containerRequired"));
			}
			LicenseReactivationContext context;
			
			// Only the offline context carries the output path and overwrite flag; the online
			// context ignores both.
			if (this.offline) {
				context = buildOfflineReactivationContext(target);
			} else {
				context = buildOnlineReactivationContext(target);
			}
			 
			// If none of the listed ids matched a usable license on the target, no action starts
			// and reactivation.noLicenseFound is printed.
			if (!context.noLicensesSpecified()) {
				LicenseCommandExecutor executor = new LicenseCommandExecutor(this.eventManager, this.output);
				executor.executeLicenseAction(context);
			} else {
				output.println(Messages.getString("reactivation.noLicenseFound"));
			}
		} catch (NumberFormatException e) {
			// Reported as a reactivation failure with help, not as a parse error.
			LOGGER.warn("Failed to parse licenseIDs.");
			output.println(Messages.getString("reactivation.fail"));
			printHelp();
		} catch (IllegalArgumentException e) {
			output.println(Messages.getString("common.cli.parseError"));
			output.println(e.getMessage());
			printHelp();
		}
	}

	private LicenseReactivationContext buildOnlineReactivationContext(IContainer target)
			throws RuntimeException {
		LicenseReactivationContext context = new LicenseReactivationContext(target);
		analyzeReactivationRequest(context);
		return context;
	}

	private LicenseOfflineReactivationContext buildOfflineReactivationContext(IContainer target)
			throws RuntimeException {
		LicenseOfflineReactivationContext context = new LicenseOfflineReactivationContext(target, outputPathValue, overwrite);
		analyzeReactivationRequest(context);
		return context;
	}
	
	private void analyzeReactivationRequest(LicenseReactivationContext context) {
		if (!this.licensesValue.isBlank()) {
			if (Pattern.matches(licenseIdPattern, this.licensesValue)) {
				this.addVectorLicenseIdsToContext(context, this.licensesValue);
				return;
			} else {
				// Caught in run, which prints it as a parse error with the help.
				throw new IllegalArgumentException("Failed to parse licenses.");
			}
		} else {
			throw new UnsupportedOperationException(
				"Activation of all licenses of the activation key is not yet supported."
			);
		}
	}
	
	private void addVectorLicenseIdsToContext(LicenseReactivationContext context, String ids) {
		// The pattern check has already passed, so 12;345 splits into 12 and 345.
		String[] idsToReactivate = ids.split(";");
		for (String idToReactivate : idsToReactivate) {
			// For each id, every target license with a positive quantity, not borrowed and whose
			// id written as a decimal string equals it is added and, in verbose mode, printed; an
			// id with no such license adds nothing and prints nothing.
			context.getTarget().getLicenses().stream()
			.filter( license -> ( license.getQuantity() > 0 ) )
			.filter( license -> !license.isBorrowed() )
			.filter( l -> String.valueOf(l.getVectorLicenseId()).equals(idToReactivate) )
			.forEach( l -> {
				context.addLicense(l);
				printLicenseOutputIfVerbose(l, output);
			} );
		}
	}
	
	@Override
	public boolean isVerbose() {
		return this.verbose;
	}
	
}
