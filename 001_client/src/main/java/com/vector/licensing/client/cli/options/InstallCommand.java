/*
 * Installs a license update file from the command line. Option handlers registered in the
 * constructor fill the fields when parseOptions runs; run then reads the update file as an offline
 * request, picks the container named by one of its context files and works out the receipt path.
 * It hands a LicenseInstallContext to a LicenseCommandExecutor, which blocks until the action ends
 * or fails. A missing argument, an unreadable file or an invalid checksum is reported on the
 * shared output stream, followed by the command help.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.actions.ActionFailureException;
import com.vector.licensing.client.actions.model.LicenseInstallContext;
import com.vector.licensing.client.com.files.FileAccess;
import com.vector.licensing.client.com.files.VectorContextFile;
import com.vector.licensing.client.licenses.repo.VectorLicenseServerOfflineRequest;
import com.vector.licensing.client.manager.container.IContainerManager;
import com.vector.licensing.client.manager.events.EventManager;
import com.vector.licensing.client.model.IContainer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InstallCommand extends LicenseCommand {
	private static final Logger LOGGER = LogManager.getLogger();
	
	private static final long serialVersionUID = -6924783398747237511L;
	
	private static final String SHORT_CMD = "i";
	private static final String LONG_CMD = "install";
	
	private boolean verbose = false;
	
	private static final String UPDATE_FILE = "updateFile";
	private String updateFileValue = "";
	
	private boolean overwrite = false;
	
	/**
	 * Empty means no receipt path was given, so run derives one only when the update file path
	 * ends in .vlu.
	 */
	private String outputPathValue = "";
	
	private final PrintStream output;
	private final EventManager eventManager;
	
	public InstallCommand() {
		super(SHORT_CMD, LONG_CMD, false, "Update license storage with given update file");
		
		// These handlers are called from LicenseCommand.parseOptions, so the fields hold the
		// parsed values only after parsing, which is why run reads them rather than the
		// constructor.
		addCommandOption(DefaultOptions.UPDATE_FILE, optUpdate -> {
			this.updateFileValue = optUpdate.getValue();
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
	public boolean isVerbose() {
		return verbose;
	}
	
	@Override
	public void run() {
		try {
			
			// Caught below as a parse error, which prints this message and the help.
			if( "".equals(this.updateFileValue) ) {
				throw new IllegalArgumentException("Required argument '-"+UPDATE_FILE+"' is missing.");
			}
			
			// fetch context file and retrieve target device required for license installation
			IContainer target = null;
			IContainerManager containerManager = VectorLicenseClient.getContainerManager();
			VectorLicenseServerOfflineRequest requestFile = null;
			// A read failure leaves requestFile null, which ends in the 'Invalid update file.'
			// error below; the install.requestFile line is printed only in verbose mode.
			try {
				requestFile = FileAccess.readRequestFile(this.updateFileValue);
			} catch (IOException e) {
				if(this.verbose)
					output.println(Messages.getString("install.requestFile"));
				e.printStackTrace();
			}
			
			if (requestFile != null) {
				//find target device
				for (VectorContextFile contextFile : requestFile.getContextFiles()) {
					// An invalid checksum aborts the whole install through the
					// ActionFailureException handler, even if a later context file would have
					// matched.
					if(!contextFile.isCheckSumValid()) {
						throw new ActionFailureException("Checksum of context file is invalid.");
					}
					String deviceSerialValue = contextFile.getContainerSerial();
					
					// fetch appropriate container
					Optional<IContainer> device = containerManager.getContainerBySerial(deviceSerialValue);
					// The first context file whose serial is known to the container manager
					// decides the target; if none matches, target stays null and is passed on as
					// it is.
					if (device.isPresent()) {
						target = device.get();
						break;
					}
				}
				
				String outputPath = this.outputPathValue;
				// if no output file was specified we need to autocomplete the output path
				if (outputPath == null || outputPath.isEmpty()) {
					// The test is case-insensitive. Example: C:/lic/update.VLU gives the name
					// update, then update_Receipt.vlr in C:/lic, made absolute. Any other ending
					// keeps the empty output path.
					if (this.updateFileValue.toLowerCase().endsWith(".vlu")) {
						// derive output (Receipt) path from input (Update file) path
						File file = new File(this.updateFileValue);
						String name = file.getName();
						name = name.substring(0, name.length() - ".vlu".length());
						name = name + "_Receipt.vlr";
						// For a bare file name the parent is null, so the receipt path is resolved
						// against the working directory by getAbsolutePath.
						File receiptFile = new File(file.getParent(), name);
						outputPath = receiptFile.getAbsolutePath();
					}
				}
								
				// execute license installation action
				LicenseInstallContext context = new LicenseInstallContext(target, requestFile, this.updateFileValue, outputPath, this.overwrite);
				LicenseCommandExecutor executor = new LicenseCommandExecutor(this.eventManager, this.output);
				// Blocks this thread until the executor sees END or ERROR for this request.
				executor.executeLicenseAction(context);
			} else {
				throw new IllegalArgumentException("Invalid update file.");
			}
		} catch (ActionFailureException e) {
			// Action failures are logged with their stack trace and shown only as install.fail,
			// while parse errors below also print their message.
			LOGGER.warn("Install action failed.", e);
			output.println(Messages.getString("install.fail"));
			printHelp();
		} catch (IllegalArgumentException e) {
			output.println(Messages.getString("common.cli.parseError"));
			output.println(e.getMessage());
			printHelp();
		}
	}
}
