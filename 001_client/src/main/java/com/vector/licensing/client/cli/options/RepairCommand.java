/*
 * Repairs one selected container from the command line, either online or offline. The constructor
 * registers handlers that fill the option fields. run() resolves exactly one target through
 * ContainerSelection, builds an online or offline repair context, and hands it to a new
 * RepairCommandExecutor. The executor fires a repair request event and blocks until the repair
 * ends or fails. Parsing, argument and missing-element errors are turned into console messages
 * instead of being propagated.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.actions.model.LicenseOfflineRepairContext;
import com.vector.licensing.client.actions.model.LicenseRepairContext;
import com.vector.licensing.client.manager.events.EventManager;
import com.vector.licensing.client.model.IContainer;

import java.io.PrintStream;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calls the repair license context.
 */
public class RepairCommand extends LicenseCommand {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = -6924783398747237511L;

	private static final String SHORT_CMD = "r";
	private static final String LONG_CMD = "repair";

	/**
	 * These are the defaults used when an option is absent. local, dongle and deviceSerial come
	 * from the target option group and are passed as-is to ContainerSelection.
	 */
	private boolean local = false;
	private boolean dongle = false;
	private boolean verbose = false;
	private String deviceSerial = "";
	private boolean offline = false;
	/**
	 * overwrite and outputPathValue are only read when building the offline context.
	 */
	private boolean overwrite = false;
	private String outputPathValue = "";

	/**
	 * The output stream used for printing the user-visible CLI output.
	 */
	private final PrintStream output;

	/**
	 * The event manager used for sending repair requests.
	 */
	private final EventManager eventManager;

	/**
	 * Creates a new CLI {@code --repair/-r} option that repairs a container.
	 */
	public RepairCommand() {
		super(SHORT_CMD, LONG_CMD, false, "Repair a container");
		addCommandOptionGroup(DefaultOptions.GROUP_TARGET);
		addOptionHandler(DefaultOptions.LOCAL, o -> local = true);
		addOptionHandler(DefaultOptions.DONGLE, o -> dongle = true);
		addOptionHandler(DefaultOptions.DEVICE_SERIAL, o -> deviceSerial = o.getValue());
		addCommandOption(DefaultOptions.OFFLINE, o -> offline = true);
		addCommandOption(DefaultOptions.OUTPUT_PATH, o -> outputPathValue = o.getValue());
		addCommandOption(DefaultOptions.OVERWRITE, o -> overwrite = true);
		addCommandOption(DefaultOptions.VERBOSE, o -> verbose = true);
		output = VectorLicenseClient.getOutputPrinter();
		eventManager = VectorLicenseClient.getEventManager();
	}

	/**
	 * Runs the repair of the selected container, online or offline.
	 */
	@Override
	public void run() {
		try {
			final ContainerSelection containerSelection = new ContainerSelection(
					VectorLicenseClient.getContainerManager());
			// If no container is selected, an IllegalArgumentException is thrown, which the catch
			// below turns into a parse-error message followed by the help text.
			final IContainer target = containerSelection.selectSingleContainer(local, dongle, deviceSerial);
			if (target == null) {
				throw new IllegalArgumentException(Messages.getString("repait.containerRequired"));
			}
			
			if (verbose) {
				output.printf(Messages.getString("repair.container"), target.getName());
				output.println();
			}
			
			final LicenseRepairContext context;

			// The offline context also carries the output path and the overwrite flag, while the
			// online context holds only the container.
			if (offline) {
				context = buildOfflineRepairContext(target);
			} else {
				context = buildOnlineRepairContext(target);
			}

			// A fresh executor is created for each run. repairTarget blocks until the tracked
			// repair reports an end or an error.
			final RepairCommandExecutor executor = new RepairCommandExecutor(eventManager, output);
			executor.repairTarget(context);
		} catch (final NumberFormatException e) {
			LOGGER.warn("Failed to parse licenseIDs.");
			output.println(Messages.getString("activation.fail"));
			printHelp();
		} catch (final IllegalArgumentException e) {
			output.println(Messages.getString("common.cli.parseError"));
			output.println(e.getMessage());
			printHelp();
		} catch (final NoSuchElementException e) {
			LOGGER.warn("Failed to bild the repair context.", e);
			output.println(Messages.getString("repair.fail"));
		}
	}

	private LicenseRepairContext buildOnlineRepairContext(IContainer target) throws NoSuchElementException {
		return new LicenseRepairContext(target);
	}

	/**
	 * The throws clause records that building the context can raise NoSuchElementException, which
	 * run() catches.
	 */
	private LicenseOfflineRepairContext buildOfflineRepairContext(IContainer target) throws NoSuchElementException {
		return new LicenseOfflineRepairContext(target, outputPathValue, overwrite);
	}

	@Override
	public boolean isVerbose() {
		return verbose;
	}
}
