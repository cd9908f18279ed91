/*
 * Returns borrowed licenses whose borrow has expired, by running a CodeMeter cleanup on each one.
 * run prints start and finish messages around cleanupAllContainers, which is static so it can be
 * called without a command instance. That method walks every CmContainer from the container
 * manager. For each container it repeatedly looks up the next expired license it has not yet
 * handled, until none remain.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.codemeter.CmContainer;
import com.vector.licensing.client.manager.container.IContainerManager;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;
import com.wibu.CodeMeter.CodeMeter;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command for cleaning up licenses. This command allows to return all borrowed licenses that are past their 'borrow until' date.
 */
public class CleanupCommand extends LicenseCommand
{
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String SHORT_CMD = "c";
    private static final String LONG_CMD = "cleanup";

    private boolean verbose = false;

    private final PrintStream output;

    public CleanupCommand()
    {
        super(SHORT_CMD, LONG_CMD, false, Messages.getString("cli.cleanup.desc"));
        this.addCommandOption(DefaultOptions.VERBOSE, o -> verbose = true);
        this.output = VectorLicenseClient.getOutputPrinter();
    }

    @Override
    public boolean isVerbose()
    {
        return verbose;
    }

    @Override
    public void run()
    {
        output.println(Messages.getString("cleanup.start"));

        cleanupAllContainers();

        output.println(Messages.getString("cleanup.finished"));
    }

    static void cleanupAllContainers()
    {
        IContainerManager containerManager = VectorLicenseClient.getContainerManager();
        Collection<IContainer> containers = containerManager.getAllContainers();
        // Containers that are not CmContainer instances are skipped entirely.
        containers.stream()
            .filter(CmContainer.class::isInstance)
            .map(CmContainer.class::cast)
            .forEach(container ->
            {
                // Make sure we don't check the license more than once, even if we didn't cleanup the license for some reason
                Set<Long> handledLicenses = new HashSet<>();

                // The license list is read anew on each pass because a cleanup can change it. The
                // loop ends because handledLicenses grows by one id per pass: e.g. expired
                // licenses A and B take two passes, and the third pass finds nothing and returns.
                // A license whose cleanup failed stays expired but is filtered out by its id, and
                // licenses that share an id are handled only once.
                while (true)
                {
                    // Find next not yet handled license whose borrow has expired
                    List<ILicense> licensesToCleanup = container.getLicenses(true).stream()
                        .filter(ILicense::isBorrowExpired)
                        .filter(license -> !handledLicenses.contains(license.getVectorLicenseId()))
                        .collect(Collectors.toList());

                    if (licensesToCleanup.isEmpty())
                    {
                        // This return only ends the lambda for the current container; forEach then
                        // moves on to the next container.
                        return;
                    }

                    ILicense license = licensesToCleanup.iterator().next();
                    // The id is recorded before the cleanup call, so a failed cleanup still counts
                    // as handled and is not retried.
                    handledLicenses.add(license.getVectorLicenseId());

                    license.withHandle(licenseHandle ->
                    {
                        // Success and failure are only logged; neither stops the loop over the
                        // remaining expired licenses.
                        boolean cleanupSuccess = CodeMeter.CmLtCleanup(licenseHandle, 1L);
                        if (cleanupSuccess)
                        {
                            LOGGER.info(MessageFormat.format(Messages.getString("cleanup.licenseCleanupDone"), license.getVectorLicenseId()));
                        }
                        else
                        {
                            LOGGER.error(MessageFormat.format(Messages.getString("cleanup.licenseCleanupFailed"), license.getVectorLicenseId()));
                        }
                    });
                }
            });
    }
}
