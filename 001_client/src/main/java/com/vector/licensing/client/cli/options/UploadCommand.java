/*
 * Implements the upload command, which turns an offline request file into an upload context and
 * executes it. run() reads the file named by the upload option and checks the checksum of every
 * context file. From the first context file it takes the target container and the license action.
 * License ids are collected across all files, either listed directly or resolved from activation
 * arguments. The output path is derived from the upload path, the output option and the action.
 * The ids are then wrapped as licenses in the context before it is executed. Argument, action and
 * repository failures are caught in run and reported on the console.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.actions.ActionFailureException;
import com.vector.licensing.client.actions.model.LicenseUploadContext;
import com.vector.licensing.client.com.files.FileAccess;
import com.vector.licensing.client.com.files.VectorContextFile;
import com.vector.licensing.client.licenses.repo.RepositoryException;
import com.vector.licensing.client.licenses.repo.VectorLicenseServerOfflineRequest;
import com.vector.licensing.client.manager.events.EventManager;
import com.vector.licensing.client.model.ContainerType;
import com.vector.licensing.client.model.ELicenseAction;
import com.vector.licensing.client.model.impl.BaseLicense;
import com.vector.licensing.client.offline.OfflineContainer;
import com.vector.licensing.client.util.FileUtil;
import com.vector.licensing.client.util.LicenseUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command for the upload process
 *
 *
 */
public class UploadCommand extends LicenseCommand {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = -6924783398747237511L;

	private static final String SHORT_CMD = "u";
	private static final String LONG_CMD = "upload";

	private boolean verbose = false;
	/**
	 * Used only to build the missing-argument message; the option itself is registered through
	 * DefaultOptions.UPLOAD_FILE.
	 */
	private static final String UPLOAD_FILE = "uploadFile";
	private String uploadFileValue = "";

	private boolean overwrite = false;
	private String outputPathValue = "";

	private final PrintStream output;
	private final EventManager eventManager;

	/**
	 * Public Constructor
	 */
	public UploadCommand() {
		super(SHORT_CMD, LONG_CMD, false, "Upload given file to license server");

		addCommandOption(DefaultOptions.UPLOAD_FILE, o -> this.uploadFileValue = o.getValue());
		addCommandOption(DefaultOptions.OUTPUT_PATH, o -> this.outputPathValue = o.getValue());

		addCommandOption(DefaultOptions.OVERWRITE, o -> this.overwrite = true);

		addCommandOption(DefaultOptions.VERBOSE, o -> this.verbose = true);

		this.output = VectorLicenseClient.getOutputPrinter();
		this.eventManager = VectorLicenseClient.getEventManager();
	}

	@Override
	public void run() {

		try {

			// The field stays empty when the upload option was not given.
			if ("".equals(this.uploadFileValue)) {
				throw new IllegalArgumentException("Required argument '" + "-" + UPLOAD_FILE + "' is missing.");
			}

			// These three values build up across the loop below; with no context files, target and
			// action stay null.
			OfflineContainer target = null;
			ELicenseAction action = null;
			final Collection<Long> licenseIds = new ArrayList<>();

			VectorLicenseServerOfflineRequest requestFile = null;
			// A read failure is not thrown on: it prints a stack trace, and a message when verbose
			// is on. It then leaves requestFile null, which the check below turns into an argument
			// error.
			try {
				requestFile = FileAccess.readRequestFile(this.uploadFileValue);
			} catch (final IOException e) {
				if(this.verbose) {
					this.output.println(Messages.getString("upload.requestFile"));
				}
				e.printStackTrace();
			}
			
			if (requestFile == null) {
				throw new IllegalArgumentException("Invalid upload file.");
			}

			for (final VectorContextFile contextFile : requestFile.getContextFiles()) {

				// A single bad checksum aborts the whole upload before any context is built or
				// executed.
				if (!contextFile.isCheckSumValid()) {
					throw new ActionFailureException("Checksum of context file is invalid.");
				}

				// Only the first context file defines the container; the container fields of later
				// files are not read.
				if (target == null) {
					final ContainerType containerType = contextFile.getContainerType();
					final String deviceSerialValue = contextFile.getContainerSerial();
					final String deviceName = contextFile.getDeviceName();
					final boolean deviceVirtualMachine = contextFile.isVirtualMachine();
					final String buffer = contextFile.getBuffer();

					target = new OfflineContainer(containerType, deviceSerialValue, deviceName, deviceVirtualMachine,
							buffer);
				}

				if (action == null) {
					action = contextFile.getLicenseAction();
				}

				// Explicit ids take precedence: a file listing ids such as 5 and 7 adds both, and
				// continue skips resolving its activation arguments.
				if (contextFile.getLicenseIds() != null && !contextFile.getLicenseIds().isEmpty()) {
					licenseIds.addAll(contextFile.getLicenseIds());
					continue;
				}

				if (contextFile.getActivationArguments() != null && !contextFile.getActivationArguments().isEmpty()) {
					licenseIds.addAll(LicenseUtil.resolveWibuIDs(contextFile));
				}
			}

			// The output file path is derived from the upload file path, the output option value
			// and the action taken from the first context file.
			final String outputPath = FileUtil.correctOutputFilePath(this.uploadFileValue, this.outputPathValue,
					action);

			final LicenseUploadContext context = new LicenseUploadContext(target, requestFile, this.uploadFileValue,
					outputPath, this.overwrite);

			addLicensesToContext(context, licenseIds);

			final LicenseCommandExecutor executor = new LicenseCommandExecutor(this.eventManager, this.output);
			executor.executeLicenseAction(context);

		} catch (final ActionFailureException e) {
			LOGGER.warn("Upload action failed.", e);
			this.output.println(Messages.getString("upload.fail"));
			printHelp();
		} catch (final IllegalArgumentException e) {
			this.output.println(Messages.getString("common.cli.parseError"));
			this.output.println(e.getMessage());
			printHelp();
		} catch (final RepositoryException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the given licenses to the given context
	 * 
	 * @param context   to add the licenses to.
	 * @param licenseIds Set of target licenses ids.
	 */
	private void addLicensesToContext(final LicenseUploadContext context, final Collection<Long> licenseIds) {
		// Each id becomes a new BaseLicense with only its license id set. An id listed in two
		// context files yields two licenses in the context.
		licenseIds.stream().map(i -> {
			final BaseLicense l = new BaseLicense();
			l.setLicenseId(i);
			return l;
		}).forEach(context::addLicense);
	}

	@Override
	public boolean isVerbose() {
		return this.verbose;
	}

}
