/*
 * Borrows licenses from network containers into one target container as a command-line command.
 * The constructor registers options whose handlers fill the instance fields, so those fields hold
 * the parsed arguments by the time run is called. run picks the target container through
 * ContainerSelection and gathers borrowable licenses with a positive quantity from every network
 * container. It narrows them with LicenseFilters and an ILicenseSelection, then calls
 * borrowLicense once per selected license. borrowLicense opens handles on the target container and
 * the license, creates a borrow context, imports a borrow update that expires at the end of the
 * borrowUntil day, and then finalizes it, logging a failed step for that license.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.actions.selection.ILicenseSelection;
import com.vector.licensing.client.actions.selection.LicenseFilters;
import com.vector.licensing.client.actions.selection.LicenseSelectionFactory;
import com.vector.licensing.client.codemeter.BorrowSupport;
import com.vector.licensing.client.manager.container.IContainerManager;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;
import com.wibu.CodeMeter.CodeMeter;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command for borrowing licenses. This command allows to borrow all selected licenses for a user.
 */
public class BorrowCommand extends LicenseCommand
{
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String SHORT_CMD = "b";
    private static final String LONG_CMD = "borrow";

    /**
     * Raw value of the licenses option, empty when the option is not given; run hands it to
     * LicenseSelectionFactory to obtain the selection used for the borrow.
     */
    private String licensesValue = "";
    /**
     * licenseType and targetUser are both filled by the one handler built by parseLicenseType for
     * the license-type option, and both are later passed to the filter and to the selection.
     */
    private String licenseType = "";
    private String targetUser = "";
    /**
     * Set only by the all option and passed to selectOnline as its select-all argument.
     */
    private boolean selectAllLicenses = false;
    /**
     * local, dongle and deviceSerial come from the target option group and decide the target
     * container; ContainerSelection rejects any combination that sets more than one of them.
     */
    private boolean local = false;
    private boolean dongle = false;
    private String deviceSerial = "";
    /**
     * Default expiry when no until option is given is two days after today, e.g. a run on day 10
     * of a month borrows until day 12.
     */
    private LocalDate borrowUntil = LocalDate.now().plus(2L, ChronoUnit.DAYS);
    private boolean verbose = false;

    private final PrintStream output;

    public BorrowCommand()
    {
        super(SHORT_CMD, LONG_CMD, false, Messages.getString("cli.borrow.desc"));
        this.addCommandOption(DefaultOptions.LICENSES, o -> licensesValue = o.getValue());
        this.addCommandOption(DefaultOptions.LICENSE_TYPE, DefaultOptions.parseLicenseType(t -> licenseType = t, u -> targetUser = u));
        this.addCommandOption(DefaultOptions.ALL, o -> selectAllLicenses = true);

        this.addCommandOptionGroup(DefaultOptions.GROUP_TARGET);
        this.addOptionHandler(DefaultOptions.LOCAL, o -> local = true);
        this.addOptionHandler(DefaultOptions.DONGLE, o -> dongle = true);
        this.addOptionHandler(DefaultOptions.DEVICE_SERIAL, o -> deviceSerial = o.getValue());

        Option untilOption = new Option("until", true, Messages.getString("cli.borrow.until"));
        this.addCommandOption(untilOption, o -> borrowUntil = validateParseBorrowUntil(o));

        this.addCommandOption(DefaultOptions.VERBOSE, o -> verbose = true);
        this.output = VectorLicenseClient.getOutputPrinter();
    }

    /**
     * Parses the until value with LocalDate.parse, which expects ISO yyyy-MM-dd text, and checks
     * it against today. The accepted range is today through today plus 29 days inclusive, so day 0
     * and day 29 pass, while yesterday and day 30 are logged as errors and handed to
     * sneakyThrowParseException.
     */
    private static LocalDate validateParseBorrowUntil(Option option)
    {
        LocalDate parsed = LocalDate.parse(option.getValue());

        LocalDate now = LocalDate.now();

        if (parsed.isBefore(now))
        {
            String message = Messages.getString("borrow.errorUntilTooEarly");
            LOGGER.error(message);
            sneakyThrowParseException(new ParseException(message));
        }

        LocalDate latest = now.plus(29L, ChronoUnit.DAYS);

        if (parsed.isAfter(latest))
        {
            String message = Messages.getString("borrow.errorUntilTooLate");
            LOGGER.error(message);
            sneakyThrowParseException(new ParseException(message));
        }

        return parsed;
    }

    @Override
    public boolean isVerbose()
    {
        return verbose;
    }

    @Override
    public void run()
    {
        output.println(Messages.getString("borrow.start"));

        // Container target
        ContainerSelection containerSelection = new ContainerSelection(VectorLicenseClient.getContainerManager());
        // The target is resolved first, so a conflicting or unmatched target flag fails before any
        // license is gathered.
        IContainer targetContainer = containerSelection.selectSingleContainer(this.local, this.dongle, this.deviceSerial);

        // Source all available containers
        IContainerManager containerManager = VectorLicenseClient.getContainerManager();
        Collection<IContainer> networkContainers = containerManager.getNetworkContainers();
        // Only network containers act as sources; licenses with zero quantity or that are not
        // borrowable are dropped here, before the borrow filter runs.
        List<ILicense> allLicenses = networkContainers.stream()
            .map(IContainer::getLicenses)
            .flatMap(Collection::stream)
            .filter(license -> license.getQuantity() > 0L)
            .filter(ILicense::isBorrowable)
            .collect(Collectors.toList());

        // Filter
        LicenseFilters filter = LicenseFilters.forBorrow(targetContainer, false, licenseType, targetUser);
        Collection<ILicense> filteredLicenses = filter.apply(allLicenses);

        // Select
        ILicenseSelection licenseSelection = LicenseSelectionFactory.createLicenseSelection(licensesValue);
        Collection<ILicense> selectedLicenses = licenseSelection.selectOnline(filteredLicenses, targetContainer, selectAllLicenses, targetUser);

        // With nothing selected the command returns after a warning, so the finished message is
        // not printed.
        if (selectedLicenses.isEmpty())
        {
            LOGGER.warn(Messages.getString("borrow.noLicenses"));
            return;
        }

        // Borrow
        selectedLicenses.forEach(license -> borrowLicense(targetContainer, license));

        output.println(Messages.getString("borrow.finished"));
    }

    private void borrowLicense(IContainer targetContainer, ILicense license)
    {
        // A new BorrowSupport is made for each license, and the nested withHandle calls make both
        // the container handle and the license handle available inside one lambda.
        final BorrowSupport borrowSupport = new BorrowSupport();
        targetContainer.withHandle(containerHandle -> license.withHandle(licenseHandle ->
        {
            LOGGER.info(MessageFormat.format(Messages.getString("borrow.startLicense"), license.getVectorLicenseId()));

            byte[] borrowContext = borrowSupport.createBorrowContext(containerHandle);
            // An empty context means no context could be created; the license is skipped by
            // return, which only leaves this lambda, so the next license is still processed.
            if (borrowContext.length == 0)
            {
                LOGGER.error(MessageFormat.format(Messages.getString("borrow.licenseBorrowFailed"), license.getVectorLicenseId()));
                return;
            }

            CodeMeter.CMLTHISTORY historyEntry = new CodeMeter.CMLTHISTORY();
            // The expiry is set to the last second, 23:59:59, of the borrowUntil day, so the
            // borrow lasts through that whole day.
            historyEntry.mcmBorrowExpirationTime.year = (short) this.borrowUntil.get(ChronoField.YEAR);
            historyEntry.mcmBorrowExpirationTime.month = (short) this.borrowUntil.get(ChronoField.MONTH_OF_YEAR);
            historyEntry.mcmBorrowExpirationTime.day = (short) this.borrowUntil.get(ChronoField.DAY_OF_MONTH);
            historyEntry.mcmBorrowExpirationTime.hours = 23;
            historyEntry.mcmBorrowExpirationTime.minutes = 59;
            historyEntry.mcmBorrowExpirationTime.seconds = 59;
            historyEntry.mcmBorrowExpirationTime.recalculateTimeInSeconds();

            historyEntry.musIndex = 0;
            // The quantity field is set to 1 for each license borrowed.
            historyEntry.mulLicenseQuantity = 1L;

            boolean success = borrowSupport.importBorrowUpdate(licenseHandle, containerHandle, borrowContext, historyEntry, false);
            if (success)
            {
                //NOTE: if not in verbose mode, print success to stdout for user feedback
                if (!this.verbose)
                {
                    output.println(MessageFormat.format(Messages.getString("borrow.licenseBorrowed"), license.getVectorLicenseId()));
                }
                LOGGER.info(MessageFormat.format(Messages.getString("borrow.licenseBorrowed"), license.getVectorLicenseId()));

                // finalizeBorrow runs only after a successful import; if it fails, the borrowed
                // message has already been printed and only an error is logged.
                success = borrowSupport.finalizeBorrow(containerHandle, licenseHandle);
                if (success)
                {
                    LOGGER.info(MessageFormat.format(Messages.getString("borrow.licenseBorrowReceiptApplied"), license.getVectorLicenseId()));
                }
                else
                {
                    LOGGER.error(MessageFormat.format(Messages.getString("borrow.licenseBorrowReceiptFailed"), license.getVectorLicenseId()));
                }
            }
            else
            {
                // The last error code decides the log level: two specific codes are reported as
                // warnings with their own skip messages, and any other code is reported as a
                // borrow failure.
                final int lastError = CodeMeter.cmGetLastErrorCode();
                if (lastError == -803471257)
                {
                    LOGGER.warn(MessageFormat.format(Messages.getString("borrow.licenseBorrowSkippedWrongTarget"), license.getVectorLicenseId()));
                }
                else if (lastError == 132)
                {
                    LOGGER.warn(MessageFormat.format(Messages.getString("borrow.licenseBorrowSkippedWrongUser"), license.getVectorLicenseId()));
                }
                else
                {
                    LOGGER.error(MessageFormat.format(Messages.getString("borrow.licenseBorrowFailed"), license.getVectorLicenseId()));
                }
            }
        }));
    }
}
