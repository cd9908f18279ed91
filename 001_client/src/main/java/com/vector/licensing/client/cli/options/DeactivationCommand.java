/*
 * Implements the deactivate command. The constructor binds each command-line option to a field,
 * and run() turns those fields into deactivation work. run() asks ContainerSelection for the
 * target containers. For each container it builds an online or offline context, fills it with the
 * licenses that match the licenses option, and hands each non-empty context to a fresh
 * LicenseCommandExecutor. Problems in parsing surface as exceptions, which run() maps to user
 * messages plus help output. run() reads only the fields the option handlers set, so it sees only
 * options handled before it is called.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.actions.ActionFailureException;
import com.vector.licensing.client.actions.model.LicenseDeactivationContext;
import com.vector.licensing.client.actions.model.LicenseOfflineDeactivationContext;
import com.vector.licensing.client.manager.events.EventManager;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.model.Version;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deactivates a vector license for the given license container.
 * <br>
 * Target options are:
 * <ul>
 * <li>(local | dongle | deviceSerial)</li>
 * </ul>
 * <br>
 * Optional options are:
 * <ul>
 * <li>licenses</li>
 * <li>offline</li>
 * <li>outputPath</li>
 * <li>overwrite</li>
 * <li>verbose</li>
 * </ul>
 */
public class DeactivationCommand extends LicenseCommand {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final long serialVersionUID = -3247752945623482831L;

    private static final String SHORT_CMD = "d";

    private static final String LONG_CMD = "deactivate";

    /**
     * Semicolon-separated numeric license IDs, e.g. "12;345". No spaces are allowed, so "12; 345"
     * falls through to the other patterns and, matching none of them, fails.
     */
    private static final String licenseIdPattern = "^([0-9]+)(;[0-9]+)*$";
    
    /**
     * Entries of product name and version: the name allows only ASCII letters, dots and spaces,
     * the version only digits and dots, e.g. "Foo Bar,VERSION=1.2;Baz,VERSION=3".
     */
    private static final String productsPattern = "^(([a-z]|[A-Z]|\\.| )+,VERSION=([0-9]|\\.)+)(;([a-z]|[A-Z]|\\.| )+,VERSION=([0-9]|\\.)+)*$";
    
    /**
     * Same shape as productsPattern but with a numeric product code instead of a name, e.g.
     * "1001,VERSION=2.0". The code is later parsed as a long.
     */
    private static final String productCodesPattern = "^([0-9]+,VERSION=([0-9]|\\.)+)(;[0-9]+,VERSION=([0-9]|\\.)+)*$";

    /**
     * Raw value of the licenses option. Empty means every eligible license on each target is
     * deactivated.
     */
    private String licensesValue = "";

    private boolean local = false;

    private boolean dongle = false;

    private boolean verbose = false;

    /**
     * Empty when the deviceSerial option is absent; passed together with local and dongle to
     * ContainerSelection.
     */
    private String deviceSerial = "";

    private boolean offline = false;

    private boolean overwrite = false;

    /**
     * Used only by the offline path, where it and overwrite go into each
     * LicenseOfflineDeactivationContext.
     */
    private String outputPathValue = "";

    private final PrintStream output;

    private final EventManager eventManager;

    /**
     * Standard constructor.
     */
    public DeactivationCommand() {
        super(SHORT_CMD, LONG_CMD, false, "Deactivate a license on given container.");
        this.addCommandOption(DefaultOptions.LICENSES, o -> this.licensesValue = o.getValue());
        // The three target options are registered together as one group, and each then gets its
        // own handler that sets the matching field.
        this.addCommandOptionGroup(DefaultOptions.GROUP_TARGET);
        this.addOptionHandler(DefaultOptions.LOCAL, o -> this.local = true);
        this.addOptionHandler(DefaultOptions.DONGLE, o -> this.dongle = true);
        this.addOptionHandler(DefaultOptions.DEVICE_SERIAL, o -> this.deviceSerial = o.getValue());
        this.addCommandOption(DefaultOptions.OFFLINE, o -> this.offline = true);
        this.addCommandOption(DefaultOptions.OUTPUT_PATH, o -> this.outputPathValue = o.getValue());
        this.addCommandOption(DefaultOptions.OVERWRITE, o -> this.overwrite = true);
        this.addCommandOption(DefaultOptions.VERBOSE, o -> this.verbose = true);
        // Output and event manager are fetched once here, so the command keeps whatever
        // VectorLicenseClient supplied when it was constructed.
        this.output = VectorLicenseClient.getOutputPrinter();
        this.eventManager = VectorLicenseClient.getEventManager();
    }

    @Override
    public void run() {
        try {
            ContainerSelection containerSelection = new ContainerSelection(VectorLicenseClient.getContainerManager());

            Collection<IContainer> targets = containerSelection.selectMultipleContainers(this.local, this.dongle, this.deviceSerial);
            if (targets.isEmpty()) {
                this.output.println(Messages.getString("deactivation.noContainer"));
            } else {
                // An empty licenses value is only announced here. The actual select-all happens
                // per container in addLicensesToDeactivate.
                if (this.licensesValue.isEmpty()) {
                    LOGGER.info(Messages.getString("deactivation.deactivateAll"));
                    this.output.println(Messages.getString("deactivation.deactivateAll"));
                }

                // Both helpers return true when at least one container got licenses, so a false
                // result means nothing matched on any target.
                boolean licensesNotFound;
                if (this.offline) {
                    licensesNotFound = !deactivateOffline(targets);
                } else {
                    licensesNotFound = !deactivateOnline(targets);
                }
                if (licensesNotFound) {
                    LOGGER.info(Messages.getString("deactivation.emptyContainer"));
                    this.output.println(Messages.getString("deactivation.emptyContainer"));
                }
            }
        } catch (NumberFormatException e) {
            // Long.parseLong throws this on a product code too large for a long, e.g. 20 digits.
            // It is a subclass of IllegalArgumentException, so this handler must stay before the
            // next one.
            LOGGER.warn("Failed to parse licenseIDs.");
            this.output.println(Messages.getString("deactivation.fail"));
            printHelp();
        } catch (IllegalArgumentException e) {
            // Any other IllegalArgumentException from selection or parsing is shown with its own
            // message.
            this.output.println(Messages.getString("common.cli.parseError"));
            this.output.println(e.getMessage());
            printHelp();
        } catch (RuntimeException e) {
            // addLicensesToDeactivate signals an unparseable licenses value by wrapping
            // ActionFailureException in a RuntimeException. Every other runtime failure is
            // reported as an internal error.
            if (e.getCause() instanceof ActionFailureException) {
                LOGGER.error("Failed to parse licenses.", e.getCause());
                this.output.println(Messages.getString("deactivation.failLicenseParsing"));
            } else {
                LOGGER.error("Internal error.", e);
                this.output.println(Messages.getString("common.internalError"));
            }
            printHelp();
        }
    }

    private boolean deactivateOnline(Collection<IContainer> targets) {
        // A one-element array lets the lambda record a result, since captured locals must be
        // effectively final. The sequential stream builds, fills and executes one context at a
        // time, so containers handled before an exception have already been processed.
        final boolean[] foundSth = {false};
        targets.stream()
                .map(LicenseDeactivationContext::new)
                .map(this::addLicensesToDeactivate)
                .filter(context -> !context.noLicensesSpecified())
                .forEach(context -> {
                    LicenseCommandExecutor executor = new LicenseCommandExecutor(eventManager, output);
                    executor.executeLicenseAction(context);
                    foundSth[0] = true;
                })
        ;
        return foundSth[0];
    }

    private boolean deactivateOffline(Collection<IContainer> targets) {
        final boolean[] foundSth = {false};
        // Same flow as deactivateOnline, except that each context also carries outputPathValue and
        // overwrite.
        targets.stream()
                .map(t -> new LicenseOfflineDeactivationContext(t, outputPathValue, overwrite))
                .map(this::addLicensesToDeactivate)
                .filter(context -> !context.noLicensesSpecified())
                .forEach(context -> {
                    LicenseCommandExecutor executor = new LicenseCommandExecutor(eventManager, output);
                    executor.executeLicenseAction(context);
                    foundSth[0] = true;
                })
        ;
        return foundSth[0];
    }

    /**
     * Chooses the parser by testing the patterns in order: IDs, then product names, then product
     * codes. For example "42;7" takes the ID path, "Foo,VERSION=1.2" the product path and
     * "1001,VERSION=2.0" the code path. A value matching none of them throws before anything is
     * added. The value is matched again for every container.
     */
    private LicenseDeactivationContext addLicensesToDeactivate(LicenseDeactivationContext context) throws RuntimeException {
        if (!this.licensesValue.isEmpty()) {
            if (Pattern.matches(licenseIdPattern, this.licensesValue)) {
                addVectorLicenseIdsToContext(context, this.licensesValue);
            } else if (Pattern.matches(productsPattern, this.licensesValue)) {
                addProductsToContext(context, this.licensesValue);
            } else if (Pattern.matches(productCodesPattern, this.licensesValue)) {
                addProductCodesToContext(context, this.licensesValue);
            } else {
                throw new RuntimeException(new ActionFailureException("Failed to parse licenses."));
            }
        } else {
            // No filter beyond the eligibility checks in addFilteredLicensesToContext.
            addFilteredLicensesToContext(context, l -> true);
        }
        return context;
    }   

    /**
     * Compares the decimal text of each license's ID with each entry, so "007" never matches ID 7.
     * Each entry scans all licenses again, and a repeated entry such as "5;5" calls addLicense
     * twice for the same license.
     */
    private void addVectorLicenseIdsToContext(LicenseDeactivationContext context, String ids) {
        String[] idsToDeactivate = ids.split(";");        
        for (String idToDeactivate: idsToDeactivate) {
            addFilteredLicensesToContext(context,
                    l -> String.valueOf(l.getVectorLicenseId()).equals(idToDeactivate)
                    );
        }
    }

    private void addProductsToContext(LicenseDeactivationContext context, String products) {
        String[] psToDeactivate = products.split(";");
        for (String pToDeactivate: psToDeactivate) {
            // The pattern guarantees exactly one comma and one equals sign per entry. "Foo
            // Bar,VERSION=1.2" splits into "Foo Bar" and "VERSION=1.2", giving the version text
            // "1.2".
            String[] pAndVersion = pToDeactivate.split(",");
            String[] versionStr = pAndVersion[1].split("=");
            String product = pAndVersion[0];
            Version version = Version.of(versionStr[1]);
            
            // A license matches only when its max version is equal and its text equals the name
            // exactly, case included.
            addFilteredLicensesToContext(context,
                    l -> l.getMaxVersion().equals(version) && l.getText().equals(product)
                    );
        }
    }
    
    private void addProductCodesToContext(LicenseDeactivationContext context, String productCodes) {
        String[] pcsToDeactivate = productCodes.split(";");
        for (String pcToDeactivate: pcsToDeactivate) {
            String[] pcAndVersion = pcToDeactivate.split(",");
            String[] versionStr = pcAndVersion[1].split("=");
            // The pattern allows only digits here, but a code beyond the long range throws
            // NumberFormatException, which run() catches.
            long pc = Long.parseLong(pcAndVersion[0]);
            Version version = Version.of(versionStr[1]);
            
            addFilteredLicensesToContext(context,
                    l -> l.getProductCode() == pc && l.getMaxVersion().equals(version)
                    );
        }
    }

    /**
     * Licenses that are null, have a quantity of zero or less, or are borrowed are never added,
     * whatever the filter. Each license that is added is printed when verbose is set.
     */
    private void addFilteredLicensesToContext(LicenseDeactivationContext context, Predicate<ILicense> filter) {
        context.getTarget().getLicenses().stream()
                .filter(Objects::nonNull)
                .filter(license -> license.getQuantity() > 0)
                .filter(license -> !license.isBorrowed())
                .filter(filter)
                .forEach(l -> {
                    context.addLicense(l);
                    printLicenseOutputIfVerbose(l, this.output);
                });
    }

    @Override
    public boolean isVerbose() {
        return this.verbose;
    }
}
