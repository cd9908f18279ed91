/*
 * Lists licenses or containers for one chosen target. parseOptions sets a flag, and where needed a
 * value, for each option it recognises by short name. run then picks one listing action from those
 * flags in a fixed priority order, passing ListLicenses a supplier that yields the containers to
 * read. With no target flag set, run prints a parse error, the list.targetRequired message and the
 * help.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.actions.ListAvailableContainers;
import com.vector.licensing.client.actions.ListLicenses;
import com.vector.licensing.client.actions.ListServerLicenses;
import com.vector.licensing.client.manager.container.IContainerManager;
import com.vector.licensing.client.model.IContainer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ListCommand extends LicenseCommand {
	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = -6282643682808466803L;

	private static final String SHORT_CMD = "l";
	private static final String LONG_CMD = "list";
	
	private static final String LOCAL = "local";
	private boolean local = false;
	
	private static final String DONGLE = "dongle";
	private boolean dongle = false;

	private static final String ANY_CONTAINER = "anyContainer";
	private boolean anyContainer = false;

	private static final String ANY_LICENSE = "anyLicense";
	
	private static final String NETWORK = "network";
	private boolean network = false;
	
	private static final String SERVER = "server";
	/**
	 * Empty means the default network search is used; otherwise only this server is queried.
	 */
	private String server = "";

	private static final String BORROWABLE = "borrowable";
	private boolean borrowable = false;

	private boolean anyLicense = false;
	
	private static final String ACTIVATION_KEY = "activationKey";
	private boolean activationKey = false;
	private String activationKeyValue = "";

	private static final String VERBOSE = "verbose";
	private boolean verbose = false;
	
	private static final String ANY = "any";
	/**
	 * Used only by the activation key listing.
	 */
	private boolean any = false;

	private static final String DEVICE_SERIAL = "deviceSerial";
	private boolean deviceSerial = false;
	private String deviceSerialValue = "";

	public ListCommand() {
		super(SHORT_CMD, LONG_CMD, false, "List licenses or containers");
		
		// The target options form one OptionGroup, so commons-cli treats them as alternatives;
		// -server and -borrowable stay outside the group because they only refine -network.
		OptionGroup group = new OptionGroup();
		group.addOption(new Option(ANY_CONTAINER, false, "List any container available."));
		group.addOption(new Option(ANY_LICENSE, false, "List any license available."));
		Option keyOption =   new Option(ACTIVATION_KEY, true, "List license for this activation key.");
		keyOption.setArgName("activation key");
		group.addOption(keyOption);

		Option deviceSerialOption = new Option(DEVICE_SERIAL, true, "List all licenses stored on the given device");
		deviceSerialOption.setArgName("serial");
		group.addOption(deviceSerialOption);
		
		group.addOption(new Option(LOCAL, false, "List all local licenses."));
		group.addOption(new Option(DONGLE, false, "List all dongle licenses."));
		group.addOption(new Option(NETWORK, false, "List all network licenses."));
		addCommandOptionGroup(group);

		
		addCommandOption(new Option(VERBOSE, false, "Be extra verbose."));
		addCommandOption(new Option(ANY, false, "List also licenses which can not be activated."));
		addCommandOption(new Option(SERVER, true, MessageFormat.format("Can be used together with -{0}. List licenses from the specified server instead of searching the server search list.", NETWORK)));
		addCommandOption(new Option(BORROWABLE, false, MessageFormat.format("Can be used together with -{0}. List only licenses which can be borrowed.", NETWORK)));

	}

	@Override
	public boolean isVerbose() {
		return verbose;
	}
	
	@Override
	public void run() {

		IContainerManager containerManager = VectorLicenseClient.getContainerManager();
		// Checked in this order: if both -local and -network were set, for example, only the local
		// listing runs.
		if ( this.anyLicense ) {
			new ListLicenses(verbose, containerManager::getAllContainers).run();
		} else if ( this.anyContainer ) {
			new ListAvailableContainers().run();	
		} else if ( this.local ) {
			new ListLicenses(verbose, () -> containerManager.getLocalContainers(false)).run();
		} else if (this.dongle) {
			new ListLicenses(verbose, containerManager::getDongleContainers).run();
		} else if (this.deviceSerial) {
			// An unknown serial yields an empty collection rather than an error, so ListLicenses
			// gets no containers.
			new ListLicenses(verbose, () -> {
				Collection<IContainer> result = new ArrayList<>();
				VectorLicenseClient.getContainerManager()
						.getContainerBySerial(this.deviceSerialValue)
						.ifPresent(result::add);
				return result;
			}).run();
		} else if ( this.activationKey ) {
			// any widens the listing to licenses that can not be activated.
			new ListServerLicenses(this.activationKeyValue, this.any, verbose).run();
		} else if(this.network) {
			if(this.server.isEmpty()) {
				// Without -server the network containers from the default search are used;
				// borrowable limits the output to licenses that can be borrowed.
				new ListLicenses(verbose, containerManager::getNetworkContainers, borrowable).run();
			} else {
				new ListLicenses(verbose, () -> containerManager.getNetworkContainers(this.server), this.borrowable).run();
			}
		} else {
			VectorLicenseClient.getOutputPrinter().println(Messages.getString("common.cli.parseError"));
			VectorLicenseClient.getOutputPrinter().println(Messages.getString("list.targetRequired"));
			printHelp();
		}
	}
	
	@Override
	public void parseOptions(Option[] options) {
		// Options are handled in the order given, which matters for -server and -borrowable.
		for(Option option : options) {
			String optionName = option.getOpt();
			switch (optionName) {
				case LOCAL:
					this.local = true;
					break;
				case DONGLE:
					this.dongle = true;
					break;
				case ANY_CONTAINER:
					this.anyContainer = true;
					break;
				case ANY_LICENSE:
					this.anyLicense = true;
					break;
				case ACTIVATION_KEY:
					this.activationKey = true;
					this.activationKeyValue = option.getValue();
					break;
				case NETWORK:
					this.network = true;
					break;
				case SERVER:
					// -network must come earlier in the array: -network -server host works, while
					// -server host -network throws. The exception is not caught here, so it
					// reaches the caller of parseOptions.
					if (this.network) {
						this.server = option.getValue();
					} else {
						throw new IllegalArgumentException(
							MessageFormat.format("Option -{0} can only be used after -{1}", SERVER, NETWORK)
						);
					}
					break;
				case BORROWABLE:
					if (this.network) {
						this.borrowable = true;
					} else {
						throw new IllegalArgumentException(
							MessageFormat.format("Option -{0} can only be used after -{1}", BORROWABLE, NETWORK)
						);
					}
					break;
				case VERBOSE:
					this.verbose = true;
					break;
				case ANY:
					this.any = true;
					break;
				case DEVICE_SERIAL:
					this.deviceSerial = true;
					this.deviceSerialValue = option.getValue();
					break;
				// The subcommand's own option appears among the parsed options and is ignored
				// without logging.
				case SHORT_CMD:
					//intentional fall through
				case LONG_CMD:
					break;
				default:
					LOGGER.debug("Got unrecognized command: "+optionName);
					break;
			}
		}
	}
}
