/*
 * Implements the update command, which refreshes license state for the selected target containers.
 * The constructor's option handlers fill the target flags, the offline, output path and overwrite
 * settings, and verbose. run() requires at least one target container. Offline, it builds one
 * context covering all targets together with the output path and overwrite flag. Online, it builds
 * one context per container and ignores those two settings. Every context goes to the same
 * LicenseCommandExecutor, and the known exception types are turned into console messages, adding
 * the help text for argument errors.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.actions.model.LicenseActionContext;
import com.vector.licensing.client.actions.model.LicenseOfflineUpdateContext;
import com.vector.licensing.client.actions.model.LicenseUpdateContext;
import com.vector.licensing.client.manager.events.EventManager;
import com.vector.licensing.client.model.IContainer;

import java.io.PrintStream;
import java.util.Collection;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command for the update process
 *
 */
public class UpdateCommand extends LicenseCommand {

	private static final long serialVersionUID = 8259192513689582249L;
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String SHORT_CMD = "upd";
	private static final String LONG_CMD = "update";

	private boolean local = false;
	private boolean dongle = false;
	private String deviceSerial = "";
	private boolean overwrite = false;
	private String outputPathValue = "";

	private final EventManager eventManager;
	/**
	 * Chooses between the single offline context and the per-container online contexts in run.
	 */
	private boolean offline = false;
	private boolean verbose = false;

	private final PrintStream output;

	/**
	 * Public Constructor.
	 *
	 */
	public UpdateCommand() {
		super(SHORT_CMD, LONG_CMD, false, "Update a licenses state from the Vector License Server");

		addCommandOptionGroup(DefaultOptions.GROUP_TARGET);
		addOptionHandler(DefaultOptions.LOCAL, o -> this.local = true);
		addOptionHandler(DefaultOptions.DONGLE, o -> this.dongle = true);
		addOptionHandler(DefaultOptions.DEVICE_SERIAL, o -> this.deviceSerial = o.getValue());

		addCommandOption(DefaultOptions.OFFLINE, o -> this.offline = true);
		addCommandOption(DefaultOptions.OUTPUT_PATH, o -> this.outputPathValue = o.getValue());
		addCommandOption(DefaultOptions.OVERWRITE, o -> this.overwrite = true);

		addCommandOption(DefaultOptions.VERBOSE, o -> this.verbose = true);

		this.output = VectorLicenseClient.getOutputPrinter();

		this.eventManager = VectorLicenseClient.getEventManager();
	}

	@Override
	public void run() {
		// NumberFormatException is a subclass of IllegalArgumentException, so its catch must stay
		// before the IllegalArgumentException one; in the other order the code does not compile.
		try {

			final ContainerSelection containerSelection = new ContainerSelection(
					VectorLicenseClient.getContainerManager());
			final Collection<IContainer> targetContainers = containerSelection
					.selectMultipleContainers(this.local, this.dongle, this.deviceSerial);
			
			// An empty selection is rejected here; the exception is caught below, which prints its
			// message and the help text.
			if (targetContainers.isEmpty()){
				throw new IllegalArgumentException("Target Container needs to be specified using: '-deviceSerial <serial number>' | '-dongle' | '-local'");
			}

			final LicenseCommandExecutor executor = new LicenseCommandExecutor(this.eventManager, this.output);

			if (this.offline) {
				final LicenseActionContext context = buildOfflineUpdateContext(targetContainers);
				executor.executeLicenseAction(context);
			} else {
				// Online contexts run one after another, so an exception from one container skips
				// the containers after it.
				for (final IContainer container : targetContainers) {
					final LicenseUpdateContext context = buildOnlineUpdateContext(container);
					executor.executeLicenseAction(context);
				}
			}

		} catch (final NumberFormatException e) {
			LOGGER.warn("Failed to parse deviceSerialValue.", e);
			this.output.println(Messages.getString("activation.fail"));
			printHelp();
		} catch (final IllegalArgumentException e) {
			this.output.println(e.getMessage());
			printHelp();
		} catch (final NoSuchElementException e) {
			// Covers the NoSuchElementException that the two build methods declare; only a generic
			// failure message is printed, without help text.
			LOGGER.warn("Failed to bild the update context.", e);
			this.output.println(Messages.getString("update.fail"));
		}
	}

	private LicenseUpdateContext buildOnlineUpdateContext(final IContainer target) throws NoSuchElementException {
		return new LicenseUpdateContext(target);
	}

	private LicenseOfflineUpdateContext buildOfflineUpdateContext(final Collection<IContainer> target)
			throws NoSuchElementException {
		return new LicenseOfflineUpdateContext(target, this.outputPathValue, this.overwrite);
	}

	@Override
	public boolean isVerbose() {
		return this.verbose;
	}
}
