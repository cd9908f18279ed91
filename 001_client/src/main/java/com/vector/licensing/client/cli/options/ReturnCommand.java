/*
 * Implements the return command, which sends borrowed licenses from the selected target containers
 * back to the vLicenseServer. The constructor registers option handlers that fill the selection,
 * target and verbose fields, so those handlers must run before run() reads the fields. run()
 * resolves the targets and collects the borrowable licenses of all network containers once. It
 * then returns the selected borrowed licenses one at a time, each through doReturn, until none are
 * left for a container. doReturn takes each return through four steps: create a return context
 * from the local license, import it into a matching server license, apply the receipt to the
 * container, and clean up on non-dongle containers.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.actions.selection.ILicenseSelection;
import com.vector.licensing.client.actions.selection.LicenseSelectionFactory;
import com.vector.licensing.client.codemeter.BorrowSupport;
import com.vector.licensing.client.manager.container.IContainerManager;
import com.vector.licensing.client.model.ContainerType;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;
import com.wibu.CodeMeter.CodeMeter;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link LicenseCommand} to return borrowed licenses to the vLicenseServer
 */
public class ReturnCommand extends LicenseCommand {
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String SHORT_CMD = "rt";
	private static final String LONG_CMD = "return";

	/**
	 * Stays empty unless the licenses option is given; in run it is passed unchanged to
	 * LicenseSelectionFactory, which decides which borrowed licenses are picked.
	 */
	private String licensesValue = "";

	/**
	 * This flag, dongle and deviceSerial are set by the handlers of the target option group and go
	 * unchanged to ContainerSelection.selectMultipleContainers in run.
	 */
	private boolean local = false;

	private boolean dongle = false;

	private String deviceSerial = "";

	private boolean verbose = false;

	private final PrintStream output;

	public ReturnCommand() {
		super(SHORT_CMD, LONG_CMD, false, Messages.getString("cli.return.desc"));

		addCommandOption(DefaultOptions.LICENSES, o -> this.licensesValue = o.getValue());

		addCommandOptionGroup(DefaultOptions.GROUP_TARGET);
		addOptionHandler(DefaultOptions.LOCAL, o -> this.local = true);
		addOptionHandler(DefaultOptions.DONGLE, o -> this.dongle = true);
		addOptionHandler(DefaultOptions.DEVICE_SERIAL, o -> this.deviceSerial = o.getValue());

		addCommandOption(DefaultOptions.VERBOSE, o -> this.verbose = true);

		// The printer is fetched once at construction and shared by run and doReturn for console
		// lines, while details go to the logger.
		this.output = VectorLicenseClient.getOutputPrinter();
	}

	@Override
	public boolean isVerbose() {
		return this.verbose;
	}

	@Override
	public void run() {
		final ContainerSelection containerSelection = new ContainerSelection(VectorLicenseClient.getContainerManager());
		final Collection<IContainer> targets = containerSelection.selectMultipleContainers(this.local, this.dongle,
				this.deviceSerial);

		this.output.println(Messages.getString("return.start"));

		// Init basic structures for the returned licenses
		final IContainerManager containerManager = VectorLicenseClient.getContainerManager();
		// The server-side candidates are computed once, before any return, and are not refreshed
		// between returns; doReturn matches them against a local license by getLicenseId.
		final Collection<IContainer> networkContainers = containerManager.getNetworkContainers();
		final List<ILicense> networkLicenses = networkContainers.stream() //
				.map(IContainer::getLicenses) //
				.flatMap(Collection::stream) //
				.filter(ILicense::isBorrowable) //
				.collect(Collectors.toList());
		// Used only for the dongle cleanup of an expired borrow below; doReturn creates its own
		// BorrowSupport for each call.
		final BorrowSupport borrowSupport = new BorrowSupport();

		// Perform return
		final ILicenseSelection licenseSelection = LicenseSelectionFactory.createLicenseSelection(this.licensesValue);
		for (final IContainer targetContainer : targets) {

			// Store licenses that have been handled already, so that each license is
			// returned only once.
			final Set<Long> handledLicenses = new HashSet<>();

			// Each pass re-reads the container with getLicenses(true), so the results of earlier
			// returns are seen. The loop ends only when the selection comes back empty. For a
			// container holding borrowed licenses A and B, pass one returns A, pass two skips A
			// and returns B, and pass three finds nothing and breaks.
			while (true) {
				final List<ILicense> containerLicenses = targetContainer //
						.getLicenses(true).stream() //
						.filter(ILicense::isBorrowed) //
						.filter(l -> !l.isBorrowExpired()) //
						.filter(l -> !handledLicenses.contains(l.getVectorLicenseId())) //
						.collect(Collectors.toList());

				// The selection may yield several licenses, but each pass returns only the first
				// one and then re-reads the container.
				final Collection<ILicense> selectedLicenses = licenseSelection.selectFromList(containerLicenses);

				if (selectedLicenses.size() == 0) {
					// Once nothing more is selectable on a dongle, only the first borrowed license
					// whose borrow has expired gets cleanupReturn, once for each container. Any
					// further expired borrows on that dongle are left as they are.
					if (ContainerType.DONGLE.equals(targetContainer.getType())) {
						final Optional<ILicense> expiredLicense = targetContainer //
								.getLicenses(true).stream() //
								.filter(ILicense::isBorrowed) //
								.filter(ILicense::isBorrowExpired) //
								.findFirst();
						expiredLicense.ifPresent(license -> license.withHandle(licenseHandle -> {
							final boolean cleanupSuccess = borrowSupport.cleanupReturn(licenseHandle);
							if (cleanupSuccess) {
								LOGGER.info(MessageFormat.format(Messages.getString("return.licenseReturnCleanupDone"),
										license.getVectorLicenseId()));
							} else {
								LOGGER.error(MessageFormat
										.format(Messages.getString("return.licenseReturnCleanupFailed"), //
												license.getVectorLicenseId()));
							}
						}));
					}
					break;
				}

				final ILicense licenseForReturn = selectedLicenses.iterator().next();
				doReturn(targetContainer, licenseForReturn, networkLicenses);
				// The license is recorded whether or not doReturn succeeded, so a failing return
				// is not retried and cannot keep the loop running forever. The key is
				// getVectorLicenseId, while doReturn matches server licenses by getLicenseId.
				handledLicenses.add(licenseForReturn.getVectorLicenseId());
			}
		}

		this.output.println(Messages.getString("return.finished"));
	}

	/**
	 * Executes an actual return to the vLicenseServer
	 *
	 * @param targetContainer  Container the borrowed licenses are contained in.
	 * @param localLicense     the {@link ILicense} that has been borrowed.
	 * @param networkLicenses  list of {@link ILicense} that came from the
	 *                         vLicenseServer.
	 */
	private void doReturn(final IContainer targetContainer, final ILicense localLicense,
			final List<ILicense> networkLicenses) {
		final BorrowSupport borrowSupport = new BorrowSupport();

		// The nested withHandle calls keep the container handle and the local license handle
		// available to every step below.
		targetContainer.withHandle(containerHandle -> {

			localLicense.withHandle(localLicenseHandle -> {

				LOGGER.info(MessageFormat.format(Messages.getString("return.startLicense"),
						localLicense.getVectorLicenseId()));

				// Find matching licenses from the vLicenseServer; the first successful return
				// wins.
				final List<ILicense> returnTargets = networkLicenses.stream() //
						.filter(nwLicense -> nwLicense.getLicenseId() == localLicense.getLicenseId()) //
						.collect(Collectors.toList());

				// With no server license of the same license id, nothing is returned; run still
				// marks the license as handled.
				if (returnTargets.isEmpty()) {
					LOGGER.error(MessageFormat.format(Messages.getString("return.remoteNotFound"),
							localLicense.getVectorLicenseId()));
					return;
				}

				final boolean multipleReturnTargets = returnTargets.size() > 1;
				if (multipleReturnTargets) {
					LOGGER.info(MessageFormat.format(Messages.getString("return.multipleRemoteLicenses"),
							localLicense.getVectorLicenseId()));
				}

				// Streams are lazy, so the map runs only until one result passes the filter and
				// findFirst is satisfied. Server licenses after the first success are never tried.
				final Optional<Boolean> returnResult = returnTargets.stream().map(networkLicense -> {
					// A one-element array because the withHandle lambda cannot assign a local
					// variable of the enclosing lambda.
					final boolean[] returnSuccess = new boolean[] { false };
					networkLicense.withHandle(networkLicenseHandle -> {

						// 1. Generate return context
						final byte[] returnContext = borrowSupport.createReturnContext(localLicenseHandle);

						// An empty context means it could not be created; the result stays false,
						// so the stream moves on to the next server license.
						if (returnContext.length == 0) {
							LOGGER.error(MessageFormat.format(Messages.getString("return.licenseReturnFailed"),
									localLicense.getVectorLicenseId()));
							return;
						}

						// 2. Return the license
						final CodeMeter.CMLTHISTORY historyEntry = new CodeMeter.CMLTHISTORY();
						historyEntry.musIndex = 0;
						historyEntry.mulLicenseQuantity = 1L;
						final boolean success = borrowSupport.importReturnUpdate(networkLicenseHandle, containerHandle,
								returnContext, historyEntry);

						if (success) {
							// The server holds the return now, so no further server license is tried,
							// even if a later step fails.
							returnSuccess[0] = true;
							// The console line appears only without verbose; the log line below is
							// written in both cases.
							if (!this.verbose) {
								this.output.println(MessageFormat.format(Messages.getString("return.licenseReturned"),
										localLicense.getVectorLicenseId()));
							}
							LOGGER.info(MessageFormat.format(Messages.getString("return.licenseReturned"),
									localLicense.getVectorLicenseId()));

							// 3. Apply receipt
							final boolean receiptSuccess = borrowSupport.finalizeReturn(containerHandle,
									networkLicenseHandle);
							if (receiptSuccess) {
								LOGGER.info(MessageFormat.format(Messages.getString("return.licenseReturnReceiptApplied"),
										localLicense.getVectorLicenseId()));
							} else {
								LOGGER.error(MessageFormat.format(Messages.getString("return.licenseReturnReceiptFailed"),
										localLicense.getVectorLicenseId()));
								// returnSuccess is already true here, so a failed receipt still
								// stops the search for further server licenses.
								return;
							}

							// 4. Clean up the local license for containers other than dongles.
							if (!ContainerType.DONGLE.equals(targetContainer.getType())) {
								final boolean cleanupSuccess = borrowSupport.cleanupReturn(localLicenseHandle);
								if (!cleanupSuccess) {
									LOGGER.error(MessageFormat.format(Messages.getString("return.licenseReturnCleanupFailed"),
											localLicense.getVectorLicenseId()));
									return;
								}
								LOGGER.info(MessageFormat.format(Messages.getString("return.licenseReturnCleanupDone"),
										localLicense.getVectorLicenseId()));
							}
							return;
						}

						// When other server licenses remain to try, a single failure is only a
						// warning; the summary error below reports the case where all of them
						// failed.
						if (multipleReturnTargets) {
							LOGGER.warn(MessageFormat.format(Messages.getString("return.licenseReturnFailed"),
									localLicense.getVectorLicenseId()));
						} else {
							LOGGER.error(MessageFormat.format(Messages.getString("return.licenseReturnFailed"),
									localLicense.getVectorLicenseId()));
						}
					});
					// Returns false when the context was empty or the import failed, which lets
					// the filter pass on to the next candidate.
					return returnSuccess[0];
				}) //
						.filter(b -> b) //
						.findFirst();

				// If multiple return targets were found and at least one succeeded everything
				// is fine.
				if (multipleReturnTargets && returnResult.isEmpty()) {
					LOGGER.error(MessageFormat.format(Messages.getString("return.multipleRemoteAllFailed"),
							localLicense.getVectorLicenseId()));
				}
			});
		});
	}
}
