/*
 * Builds one name-list JSON file per license found on the selected containers, filling each with
 * user names gathered from a CSV file and from a semicolon-separated option. Option handlers
 * registered in the constructor only store parsed values in fields. run() then collects the names,
 * collects the licenses, and for each license writes a file through FileAccess before calling the
 * onNameListCreated hook. Subclasses can change where default files go by overriding the protected
 * getDefaultNameListFile methods, and can act on each written file by overriding
 * onNameListCreated.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.com.files.FileAccess;
import com.vector.licensing.client.com.files.NameListFile;
import com.vector.licensing.client.manager.container.IContainerManager;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.model.NameList;
import com.vector.licensing.client.model.NameListUser;
import com.vector.licensing.client.util.NameListCsvReader;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AbstractCreateNameListCommand extends LicenseCommand {
	private static final Logger LOGGER = LogManager.getLogger();

	/** Output stream for printing to the console. */
	protected final PrintStream output;

	/**
	 * Semicolon-separated license IDs; when empty, every license with a positive quantity is
	 * selected.
	 */
	private String licenses = "";

	/**
	 * Local and serial targets can both be given and their containers are combined; when neither
	 * is set, collectLicenses falls back to all containers.
	 */
	private boolean targetLocal = false;

	private String targetSerial = "";

	private String nameList = "";

	private String nameListFile = "";

	private String outputPath = "";

	protected boolean overwrite = false;

	/**
	 * Defaults to true; the ignore-case option replaces it with its parsed boolean value, and the
	 * result is copied into every name list written.
	 */
	private boolean ignoreCase = true;

	private boolean verbose = false;

	/**
	 * Each handler lambda only stores its option's value in a field, so nothing is checked until
	 * run() reads the fields.
	 */
	public AbstractCreateNameListCommand(final String shortCmd, final String longCmd, final String desc) {
		super(shortCmd, longCmd, false, desc);
		addCommandOption(DefaultOptions.LICENSES, o -> licenses = o.getValue());
		addCommandOptionGroup(DefaultOptions.GROUP_TARGET_LOCAL);
		addOptionHandler(DefaultOptions.LOCAL, o -> targetLocal = true);
		addOptionHandler(DefaultOptions.DEVICE_SERIAL, o -> targetSerial = o.getValue());
		addCommandOption(DefaultOptions.NAME_LIST_FILE, o -> nameListFile = o.getValue());
		addCommandOption(DefaultOptions.NAME_LIST, o -> nameList = o.getValue());
		addCommandOption(DefaultOptions.OUTPUT_PATH, o -> outputPath = o.getValue());
		addCommandOption(DefaultOptions.OVERWRITE, o -> overwrite = true);
		addCommandOption(DefaultOptions.IGNORE_CASE, o -> ignoreCase = DefaultOptions.parseBoolean(o.getValue()));
		addCommandOption(DefaultOptions.VERBOSE, o -> verbose = true);
		output = VectorLicenseClient.getOutputPrinter();
	}

	@Override
	public boolean isVerbose() {
		return verbose;
	}

	@Override
	public void run() {
		final Collection<String> nameListEntries;
		try {
			nameListEntries = collectNameListEntries();
		} catch (IOException e) {
			LOGGER.error(Messages.getString("output.readError"));
			LOGGER.error(e.getMessage());
			return;
		}

		// Reached when neither the CSV file nor the list option yielded a single name.
		if (nameListEntries.isEmpty()) {
			LOGGER.error(Messages.getString("common.cli.parseError"));
			LOGGER.error(Messages.getString("cli.createNameListFile.errorNoNames"));
			printHelp();
			return;
		}

		final Collection<ILicense> licenses = collectLicenses();
		if (licenses.isEmpty()) {
			LOGGER.error(Messages.getString("common.cli.parseError"));
			LOGGER.error(Messages.getString("cli.createNameListFile.errorNoLicenses"));
			printHelp();
			return;
		}

		// A write failure returns from run(), so licenses after the failing one get no file, while
		// files already written stay on disk.
		for (final ILicense license : licenses) {
			final NameListFile nameListFile = new NameListFile();
			final NameList nameList = nameListFile.getNameList();
			final long nameListId = license.getNameListId();
			nameList.setNameListId(nameListId);
			nameList.setIgnoreCase(ignoreCase);
			final Collection<NameListUser> userList = nameList.getUsers();
			for (final String user : nameListEntries) {
				userList.add(new NameListUser(user));
			}

			final Path outputFile;
			try {
				// An existing directory receives one "<id>.json" per license. Any other path is
				// taken as the single target file and is refused when more than one license was
				// found; since this check runs before the first write, that refusal writes
				// nothing.
				if (outputPath != null && !outputPath.isEmpty()) {
					final Path specifiedOutput = Paths.get(outputPath);
					if (Files.exists(specifiedOutput) && Files.isDirectory(specifiedOutput)) {
						outputFile = getDefaultNameListFile(specifiedOutput, nameListId);
					} else if (licenses.size() > 1) {
						LOGGER.error(Messages.getString("common.cli.parseError"));
						LOGGER.error(Messages.getString("output.multipleFileToDirectory"));
						return;
					} else {
						outputFile = specifiedOutput;
					}
				} else {
					// Without an output path the file is written relative to the working
					// directory; for example, name list ID 42 gives 42.json.
					outputFile = getDefaultNameListFile(nameListId);
				}

				final String message = String.format(Messages.getString("cli.createNameListFile.infoCreatingNameList"),
						license.getVectorLicenseId());
				LOGGER.info(message);
				output.println(message);

				FileAccess.writeNameListFile(nameListFile, outputFile, overwrite);
			} catch (IllegalArgumentException | IOException e) {
				LOGGER.error(Messages.getString("output.writeError"));
				LOGGER.error(e.getMessage());
				return;
			}

			// Runs only after a successful write, and receives the path that was actually used.
			onNameListCreated(nameListId, outputFile);
		}
	}

	/**
	 * Example: ID 7 yields the relative path 7.json.
	 */
	protected Path getDefaultNameListFile(final long nameListId) throws IOException {
		return Paths.get(nameListId + ".json");
	}

	/**
	 * Resolves the default name against the directory; for example, directory out and ID 7 give
	 * out/7.json.
	 */
	protected Path getDefaultNameListFile(final Path directory, final long nameListId) throws IOException {
		return directory.resolve(getDefaultNameListFile(nameListId));
	}

	/**
	 * The default hook only reports the written path; the ID parameter is there for overriding
	 * classes.
	 */
	protected void onNameListCreated(@SuppressWarnings("unused") final long nameListId, final Path nameListFile) {
		final String message = String.format(Messages.getString("cli.createNameListFile.infoNameListFileWritten"),
				nameListFile);
		LOGGER.info(message);
		output.println(message);
	}

	private Collection<String> collectNameListEntries() throws IOException {
		final Collection<String> entriesFromFile = collectNameListEntriesFromFile();
		final Collection<String> entriesFromList = collectNameListEntriesFromList();

		// Both methods will return at least an empty list -> no null checks required
		final Collection<String> result = new ArrayList<>(entriesFromFile);
		// Names from the file come first, then those from the option; duplicates between the two
		// are kept.
		result.addAll(entriesFromList);
		return result;
	}

	private Collection<String> collectNameListEntriesFromFile() throws IOException {
		if (nameListFile == null || nameListFile.isEmpty()) {
			return Collections.emptyList();
		}

		final Path csvFile = Paths.get(nameListFile);
		return NameListCsvReader.readCsvFile(csvFile);
	}

	private Collection<String> collectNameListEntriesFromList() {
		final List<String> result = new ArrayList<>();
		if (nameList == null || nameList.isEmpty()) {
			return result;
		}

		// String.split drops trailing empty strings, so "alice;bob;" gives alice and bob.
		final String[] split = nameList.split(";");
		result.addAll(Arrays.asList(split));

		return result;
	}

	private Collection<ILicense> collectLicenses() {
		// Use the targeted containers, or all containers if no target was given.
		final Collection<IContainer> containers = new ArrayList<>();
		final IContainerManager containerManager = VectorLicenseClient.getContainerManager();

		boolean containerDefined = false;
		if (targetLocal) {
			containerDefined = true;
			containers.addAll(containerManager.getLocalContainers(true));
		}
		if (targetSerial != null && !targetSerial.isEmpty()) {
			containerDefined = true;
			// An unknown serial adds nothing but still counts as a defined target, so there is no
			// fallback to all containers and run() reports that no licenses were found.
			containerManager.getContainerBySerial(targetSerial).ifPresent(containers::add);
		}
		if (!containerDefined) {
			containers.addAll(containerManager.getAllContainers());
		}

		final Predicate<ILicense> isLicenseIncluded;
		if (licenses == null || licenses.isEmpty()) {
			isLicenseIncluded = l -> true;
		} else {
			final Set<Long> licenseSet = new HashSet<>();
			final String[] split = licenses.split(";");
			for (final String entry : split) {
				// A non-numeric entry throws NumberFormatException, which run() does not catch.
				licenseSet.add(Long.parseLong(entry));
			}

			isLicenseIncluded = l -> licenseSet.contains(l.getVectorLicenseId());
		}

		// Licenses with a quantity of zero or less are dropped before the ID filter is applied.
		return containers.stream().map(IContainer::getLicenses).flatMap(Collection::stream)
				.filter(license -> license.getQuantity() > 0L).filter(isLicenseIncluded).collect(Collectors.toList());
	}
}
