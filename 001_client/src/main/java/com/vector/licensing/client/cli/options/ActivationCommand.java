/*
 * Activates licenses from a repository identified by an activation key onto one target container,
 * either online or by producing an offline package. Constructor handlers copy command-line options
 * into fields. run() validates those fields, selects the container, builds an online or offline
 * activation context, fills it with the selected licenses and hands it to LicenseCommandExecutor.
 * Failures at each stage are mapped to console messages in run()'s catch blocks.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.actions.model.LicenseActivationContext;
import com.vector.licensing.client.actions.model.LicenseOfflineActivationContext;
import com.vector.licensing.client.actions.selection.ILicenseSelection;
import com.vector.licensing.client.actions.selection.LicenseFilters;
import com.vector.licensing.client.actions.selection.LicenseSelectionFactory;
import com.vector.licensing.client.licenses.repo.ILicenseRepository;
import com.vector.licensing.client.licenses.repo.KeyRepositoryIdentifier;
import com.vector.licensing.client.licenses.repo.RepositoryException;
import com.vector.licensing.client.manager.events.EventManager;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.model.NotActivatableException;

import java.io.PrintStream;
import java.util.Collection;
import java.util.NoSuchElementException;

import org.apache.commons.cli.Option;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A CLI command for license activation.
 */
public class ActivationCommand extends LicenseCommand {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Serial version UID. */
	private static final long serialVersionUID = -3230759191586793554L;

	/** The ShortCommand for this option. */
	private static final String SHORT_CMD = "a";

	/** The LongCommand for this option. */
	private static final String LONG_CMD = "activate";

	/** The user input value for licenses. */
	private String licensesValue = "";

	/** Whether to activate all licenses. */
	private boolean allLicenses = false;

	/** The user input value for license type. */
	private String licenseType = "";

	/** The user input value for target user. */
	private String targetUser = "";

	private static final String DONT_ACTIVATE_IF_AVAILABLE = "dontActivateIfAvailable";

	/** Whether to activate only if no other licenses are available. */
	private boolean dontActivateIfAvailable = false;

	private static final String DEVICE_ASSIGNED = "deviceAssigned";

	/** Whether to use device assigned licenses. */
	private boolean deviceAssigned = false;

	/** Whether to target local container. */
	private boolean local = false;

	/** Whether to target dongle. */
	private boolean dongle = false;

	/**
	 * Serves both as the option name and in the error message run() throws when the option is
	 * absent.
	 */
	private static final String ACTIVATION_KEY = "activationKey";

	/** Whether to run in repository key mode. */
	private boolean activationKey = false;

	/** The activation key to use. */
	private String activationKeyValue = "";

	/** Whether verbose mode is active. */
	private boolean verbose = false;

	/** The serial of the target container. */
	private String deviceSerial = "";

	/** Whether to run in server offline mode. */
	private boolean offline = false;

	/** Whether to overwrite existing offline package file. */
	private boolean overwrite = false;

	/** The path for the offline package file. */
	private String outputPathValue = "";

	/** Output stream to write user information to the console. */
	private final PrintStream output;

	/** EventManager passed to the license command executor. */
	private final EventManager eventManager;

	/**
	 * Local, dongle and device serial are registered under one target group, and all three values
	 * are passed to selectSingleContainer.
	 */
	public ActivationCommand() {
		super(SHORT_CMD, LONG_CMD, false, "Activate a license on given container");

		final Option keyOption = new Option(ACTIVATION_KEY, true,
				"The activation key to activate the license from");
		keyOption.setArgName("activation key");
		// The option's presence is tracked apart from its value so that run() can reject a missing
		// key.
		addCommandOption(keyOption, o -> {
			activationKey = true;
			activationKeyValue = o.getValue();
		});

		addCommandOption(DefaultOptions.LICENSES, o -> licensesValue = o.getValue());

		addCommandOption(DefaultOptions.ALL, o -> allLicenses = true);

		// The parser splits the option value into a license type and a target user and passes them
		// to the two setters.
		addCommandOption(DefaultOptions.LICENSE_TYPE,
				DefaultOptions.parseLicenseType(t -> licenseType = t, u -> targetUser = u));

		addCommandOption(new Option(DONT_ACTIVATE_IF_AVAILABLE, false, Messages.getString("cli.dontActivateIfAvailable.desc")),
				o -> dontActivateIfAvailable = true);

		addCommandOption(new Option(DEVICE_ASSIGNED, false, Messages.getString("cli.deviceAssigned.desc")),
				o -> deviceAssigned = true);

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

	@Override
	public void run() {
		try {
			// Activation key
			if (!activationKey) {
				// Thrown inside the try, so the IllegalArgumentException handler below prints the
				// parse error and the help.
				throw new IllegalArgumentException("Required argument '-" + ACTIVATION_KEY + "' is missing.");
			}
			// Activating all licenses conflicts with naming a target user; the user wins, and
			// allLicenses is reset before selection.
			if (allLicenses && targetUser != null && !targetUser.isBlank()) {
				LOGGER.warn(Messages.getString("cli.all.ignoredWithUser"));
				allLicenses = false;
			}

			final ContainerSelection containerSelection = new ContainerSelection(
					VectorLicenseClient.getContainerManager());
			final IContainer target = containerSelection.selectSingleContainer(local, dongle, deviceSerial);

			final KeyRepositoryIdentifier repoKey = new KeyRepositoryIdentifier(activationKeyValue);
			final LicenseActivationContext context;
			// The offline context also carries the package output path and the overwrite flag.
			if (offline) {
				context = buildOfflineActivationContext(target, repoKey);
			} else {
				context = buildOnlineActivationContext(target, repoKey);
			}

			// Only the online path reports an empty selection; an offline context goes to the
			// executor even when it holds no licenses.
			if (!offline && context.noLicensesSpecified()) {
				output.println(Messages.getString("activation.noLicenseFound"));
			} else {
				final LicenseCommandExecutor executor = new LicenseCommandExecutor(eventManager, output);
				executor.executeLicenseAction(context);
			}
		} catch (final NotActivatableException e) {
			LOGGER.error(e.getMessage());
			output.println(Messages.getString("activation.fail"));
		} catch (final NumberFormatException e) {
			LOGGER.warn("Failed to parse licenseIDs.");
			output.println(Messages.getString("activation.fail"));
			printHelp();
		} catch (final IllegalArgumentException e) {
			output.println(Messages.getString("common.cli.parseError"));
			output.println(e.getMessage());
			printHelp();
		} catch (final RepositoryException e) {
			LOGGER.warn("Failed to connect to the license server.", e);
			output.println(Messages.getString("error.serverConnection"));
			output.println(Messages.getString("activation.fail"));
			printHelp();
		} catch (final NoSuchElementException e) {
			LOGGER.warn(e.getMessage());
			output.println(Messages.getString("activation.license404"));
			output.println(Messages.getString("activation.fail"));
		}
	}

	private LicenseActivationContext buildOnlineActivationContext(final IContainer target,
			final KeyRepositoryIdentifier repoKey) throws RepositoryException, NoSuchElementException {
		final LicenseActivationContext context = new LicenseActivationContext(target, repoKey);
		fillActivationRequest(context);
		return context;
	}

	private LicenseOfflineActivationContext buildOfflineActivationContext(final IContainer target,
			final KeyRepositoryIdentifier repoKey) throws RepositoryException, NoSuchElementException {
		final LicenseOfflineActivationContext context = new LicenseOfflineActivationContext(target, repoKey,
				outputPathValue, overwrite);
		fillActivationRequest(context);
		return context;
	}

	private void fillActivationRequest(final LicenseActivationContext context)
			throws RepositoryException, NoSuchElementException {
		// Built from the raw licenses value; how the IDs are interpreted is left to the selection.
		final ILicenseSelection licenseSelection = LicenseSelectionFactory.createLicenseSelection(licensesValue);

		final Collection<ILicense> selectedLicenses;
		// Offline selection takes no repository data and no filters, so deviceAssigned,
		// dontActivateIfAvailable, license type and target user only apply online.
		if (offline) {
			selectedLicenses = licenseSelection.selectOffline();
		} else {
			final ILicenseRepository licenseRepository = VectorLicenseClient.getLicenseRepository();
			// Looked up by the key stored in the context; a RepositoryException here ends in the
			// server-connection message in run().
			final Collection<ILicense> allLicenses = licenseRepository.getLicensesFromRepository(context.getRepoKey());
			final IContainer targetContainer = context.getTarget();
			final LicenseFilters filter = LicenseFilters.forActivation(targetContainer, deviceAssigned,
					dontActivateIfAvailable, licenseType, targetUser);
			final Collection<ILicense> filteredLicenses = filter.apply(allLicenses);
			// The local variable allLicenses shadows the field, so this.allLicenses is needed to
			// pass the all-licenses flag.
			selectedLicenses = licenseSelection.selectOnline(filteredLicenses, targetContainer, this.allLicenses,
					targetUser);
		}

		// Each license is added to the context in selection order, and is printed only when
		// verbose is set.
		selectedLicenses.forEach(license -> {
			context.addLicense(license);
			printLicenseOutputIfVerbose(license, output);
		});
	}

	@Override
	public boolean isVerbose() {
		return verbose;
	}

}
