/*
 * Finishes borrow and return transfers that were left incomplete. run() walks every license of
 * every network container. For each license that reports a repair is needed, it replays the
 * pending push-transit history entries through continueBorrow and the return-transit entries
 * through continueReturn. Each replay finds the local container by the serial stored in the
 * history entry and opens handles through nested withHandle callbacks. It then builds a context on
 * the local side, imports it against the remote license, and finalizes the transfer. Completion
 * goes to the console only when verbose is off, while details always go to the log.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.codemeter.BorrowSupport;
import com.vector.licensing.client.manager.container.IContainerManager;
import com.vector.licensing.client.model.ContainerType;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;
import com.wibu.CodeMeter.CodeMeter;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Performs {@code repair} process for all incomplete borrow/return transfer processes.
 *
 */
public class RepairBorrowedCommand extends LicenseCommand {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String SHORT_CMD = "rb";
	private static final String LONG_CMD = "repairBorrowedLicenses";

	private boolean verbose = false;
	/**
	 * The output stream used for printing the user-visible CLI output.
	 */
	private final PrintStream output;

	/**
	 * Creates a new {@code -rb/--repairBorrowedLicenses} option.
	 */
	public RepairBorrowedCommand() {
		super(SHORT_CMD, LONG_CMD, false, Messages.getString("cli.repairBorrowed.desc"));
		addCommandOption(DefaultOptions.VERBOSE, o -> verbose = true);
		output = VectorLicenseClient.getOutputPrinter();
	}

	@Override
	public boolean isVerbose() {
		return verbose;
	}

	@Override
	public void run() {
		output.println(Messages.getString("repairBorrowed.start"));
		final IContainerManager manager = VectorLicenseClient.getContainerManager();
		// Only network containers are scanned. The local container on the other side of a transfer
		// is reached later through the serial recorded in each history entry.
		final Collection<IContainer> allContainers = manager.getNetworkContainers();
		// search for licenses that require additional repair
		for (final IContainer container : allContainers) {
			final Collection<ILicense> licenses = container.getLicenses();
			for (final ILicense license : licenses) {
				if (!license.isBorrowRepairRequired()) {
					continue;
				}
				// continue borrow transfer
				for (final CodeMeter.CMLTHISTORY historyEntry : license.getInPushTransit()) {
					continueBorrow(license, historyEntry);
				}
				// continue return transfer
				for (final CodeMeter.CMLTHISTORY historyEntry : license.getInReturnTransit()) {
					continueReturn(license, historyEntry);
				}
			}
		}
		// cleanup the access
		CleanupCommand.cleanupAllContainers();

		output.println(Messages.getString("repairBorrowed.finished"));
	}

	private void continueBorrow(ILicense remoteLicense, CodeMeter.CMLTHISTORY history) {
		// Builds the serial as "mask-number". For example, a mask of 3 and a number of 1234567
		// give "3-1234567". The "#" pattern prevents the grouping separators that a plain number
		// format would insert, as in "1,234,567".
		final String serial = MessageFormat.format("{0}-{1,number,#}", history.musBoxMask, history.mulSerialNumber);
		final IContainerManager manager = VectorLicenseClient.getContainerManager();
		final BorrowSupport borrowSupport = new BorrowSupport();
		// If no container matches the serial, the entry is skipped silently. The import needs both
		// the target handle and the license handle open at the same time, which is why the calls
		// are nested.
		manager.getContainerBySerial(serial).ifPresent(container -> container.withHandle(targetHandle -> {
			remoteLicense.withHandle(licenseHandle -> {
				LOGGER.info(MessageFormat.format(Messages.getString("repairBorrowed.startLicense"),
						remoteLicense.getVectorLicenseId()));
				// The borrow context is taken from the local target container. An empty array is
				// treated as failure, and the method stops before any import is attempted.
				final byte[] licenseContext = borrowSupport.createBorrowContext(targetHandle);
				if (licenseContext.length == 0) {
					LOGGER.error(MessageFormat.format(Messages.getString("repairBorrowed.createContextFailed"),
							remoteLicense.getVectorLicenseId()));
					return;
				}
				final boolean updateSuccess = borrowSupport.importBorrowUpdate(licenseHandle, targetHandle,
						licenseContext, history, true);
				if (updateSuccess) {
					// The console line is printed only when verbose is off. The identical log line
					// below is written in both cases.
					if (!verbose) {
						output.println(MessageFormat.format(Messages.getString("repairBorrowed.repairCompleted"),
								remoteLicense.getVectorLicenseId()));
					}
					LOGGER.info(MessageFormat.format(Messages.getString("repairBorrowed.repairCompleted"),
							remoteLicense.getVectorLicenseId()));
					// Finalizing is attempted only after a successful import. A failed receipt is
					// logged but not retried.
					final boolean receiptSuccess = borrowSupport.finalizeBorrow(targetHandle, licenseHandle);
					if (receiptSuccess) {
						LOGGER.info(MessageFormat.format(Messages.getString("repairBorrowed.licenseReceiptApplied"),
								remoteLicense.getVectorLicenseId()));
					} else {
						LOGGER.error(MessageFormat.format(Messages.getString("repairBorrowed.licenseReceiptFailed"),
								remoteLicense.getVectorLicenseId()));
					}
				} else {
					LOGGER.error(MessageFormat.format(Messages.getString("repairBorrowed.repairFailed"),
							remoteLicense.getVectorLicenseId()));
				}
			});
		}));
	}

	private void continueReturn(ILicense remoteLicense, CodeMeter.CMLTHISTORY history) {
		final String serial = MessageFormat.format("{0}-{1,number,#}", history.musBoxMask, history.mulSerialNumber);
		final IContainerManager manager = VectorLicenseClient.getContainerManager();
		final BorrowSupport borrowSupport = new BorrowSupport();
		manager.getContainerBySerial(serial).ifPresent(container -> {
			// A return can only be continued if the local container still holds a license with the
			// same ID as the remote one. Otherwise nothing happens.
			findLicenseForReturnContinue(container, remoteLicense).ifPresent(localLicense -> {
				container.withHandle(targetHandle -> {
					remoteLicense.withHandle(licenseHandle -> {
						localLicense.withHandle(localHandle -> {
							LOGGER.info(MessageFormat.format(Messages.getString("repairBorrowed.startLicense"),
									remoteLicense.getVectorLicenseId()));
							// The return context comes from the local license handle rather than
							// the container handle used for borrowing.
							byte[] licenseContext = borrowSupport.createReturnContext(localHandle);
							try {
								// An empty context is taken to mean the return already took effect
								// locally, so completion is reported and the import is skipped.
								// The finally block still runs finalizeReturn even in this case.
								if (licenseContext.length == 0) {
									if (!verbose) {
										output.println(MessageFormat.format(
												Messages.getString("repairBorrowed.repairCompleted"),
												remoteLicense.getVectorLicenseId()));
									}
									LOGGER.info(MessageFormat.format(Messages.getString("repairBorrowed.repairCompleted"),
											remoteLicense.getVectorLicenseId()));
									return;
								}
								final boolean updateSuccess = borrowSupport.importReturnUpdate(licenseHandle,
										targetHandle, licenseContext, history);
								if (updateSuccess) {
									if (!verbose) {
										output.println(MessageFormat.format(
												Messages.getString("repairBorrowed.repairCompleted"),
												remoteLicense.getVectorLicenseId()));
									}
									LOGGER.info(MessageFormat.format(
											Messages.getString("repairBorrowed.repairCompleted"),
											remoteLicense.getVectorLicenseId()));
								} else {
									LOGGER.error(MessageFormat.format(Messages.getString("repairBorrowed.repairFailed"),
											remoteLicense.getVectorLicenseId()));
								}
							} finally {
								final boolean receiptSuccess = borrowSupport.finalizeReturn(targetHandle,
										licenseHandle);
								if (receiptSuccess) {
									LOGGER.info(
											MessageFormat.format(Messages.getString("repairBorrowed.licenseReceiptApplied"),
													remoteLicense.getVectorLicenseId()));
									// no return cleanup for dongle containers
									if (!ContainerType.DONGLE.equals(container.getType())) {
										final boolean cleanupSuccess = borrowSupport.cleanupReturn(localHandle);
										if (cleanupSuccess) {
											LOGGER.info(MessageFormat.format(
													Messages.getString("return.licenseReturnCleanupDone"),
													remoteLicense.getVectorLicenseId()));
										} else {
											LOGGER.error(MessageFormat.format(
													Messages.getString("return.licenseReturnCleanupFailed"),
													remoteLicense.getVectorLicenseId()));
										}
									}
								} else {
									LOGGER.error(
											MessageFormat.format(Messages.getString("repairBorrowed.licenseReceiptFailed"),
													remoteLicense.getVectorLicenseId()));
									return;
								}
							}
						});
					});
				});
			});
		});
	}

	/**
	 * Returns the first license in the container whose ID equals the remote license's ID. It
	 * returns an empty Optional when there is none.
	 */
	private Optional<ILicense> findLicenseForReturnContinue(IContainer container, ILicense remoteLicense) {
		return container.getLicenses().stream()
				.filter(l -> l.getVectorLicenseId() == remoteLicense.getVectorLicenseId()).findFirst();
	}
}
