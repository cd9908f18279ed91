/*
 * Base for CLI subcommands, each of which is itself a commons-cli Option naming the subcommand and
 * is run as a Runnable after parsing. Subclasses register sub-options, optionally with handlers,
 * and option groups in their constructors. parseOptions then calls the handler registered for each
 * parsed option. getOptions and getHelpOptions expose the registered options for parsing and for
 * help output.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.model.ILicense;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class LicenseCommand extends Option implements Runnable {
	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = -2791812149176781094L;
	
	private final Collection<Option> commandOptions = new ArrayList<>();
	private final Collection<OptionGroup> commandOptionGroups = new ArrayList<>();
	/**
	 * Keyed by Option, so lookup depends on Option equality; handlers may also be registered for
	 * group members that are not in commandOptions.
	 */
	private final Map<Option, Consumer<Option>> optionHandlers = new HashMap<>();
	
	public LicenseCommand(final String optionName, 
							final String optionLongName,
							final boolean hasArgs, 
							final String description) {
		super(optionName, optionLongName, hasArgs, description);
	}
	
	/**
	 * Adds a command option.
	 */
	protected void addCommandOption(Option opt) {
		if(null != opt) {
			commandOptions.add(opt);
		}
	}
	
	/**
	 * Adds a command option together with a handler method.
	 */
	protected void addCommandOption(Option option, Consumer<Option> handler) {
		if (null != option) {
			this.commandOptions.add(option);
			this.optionHandlers.put(option, handler);
		}
	}
	
	protected void addCommandOptionGroup(OptionGroup optGroup) {
		if(null != optGroup) {
			commandOptionGroups.add(optGroup);
		}
	}
	
	public String getName() {
		String longName = this.getLongOpt();
		if (null != longName && !longName.isEmpty()) {
			return longName;
		} else {
			return this.getOpt();
		}
	}
	
	/**
	 * The unchecked cast to an erased type parameter lets a checked ParseException leave methods
	 * that do not declare it.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends Throwable> void sneakyThrowParseException(ParseException ex) throws T {
		throw (T) ex;
	}
	
	public void parseOptions(Option[] options) {
		for (Option option : options) {
			// Options without a handler, including this subcommand's own option, go to
			// handleUnknownOption, which logs only those other than this command.
			var optionHandler = optionHandlers.getOrDefault(option, this::handleUnknownOption);
			optionHandler.accept(option);
		}
	}

	private void handleUnknownOption(Option option) {
		if (!option.equals(this)) {
			LOGGER.debug("Got unrecognized command: " + option.getLongOpt());
		}
	}
	
	public abstract boolean isVerbose();

	/**
	 * Prints only when the subclass reports verbose mode; the message pattern receives the license
	 * id as its single argument.
	 */
	protected void printLicenseOutputIfVerbose (ILicense license, PrintStream output) {
		if (this.isVerbose()) {
			output.printf(Messages.getString("deactivation.verbose.licenseId"), license.getVectorLicenseId());
			output.println();
		}
	}
	
	protected void addOptionHandler(Option option, Consumer<Option> handler) {
		this.optionHandlers.put(option, handler);
	}
	
	public Collection<Option> getOptions() {
		// Flattens group members into one list; getHelpOptions keeps the groups as OptionGroup
		// entries instead.
		Collection<Option> options = new ArrayList<>(this.commandOptions);
		this.commandOptionGroups.forEach(group -> options.addAll(group.getOptions()));
		return options;
	}

	public Options getHelpOptions() {
		Options options = new Options();
		// Groups are added before the single options and are not flattened, unlike in getOptions.
		commandOptionGroups.forEach(options::addOptionGroup);
		commandOptions.forEach(options::addOption);
		return options;
	}

	public void printHelp() {
		HelpCommand help = new HelpCommand(this);
		help.run();
	}
	
}
