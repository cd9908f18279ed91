/*
 * Writes console output for the command line: an aligned text table with a dashed rule under its
 * header row, and summary blocks that describe an action before it runs. The context-based summary
 * inspects the runtime type of the action context to choose which paths, targets and ids to print.
 * Output goes to the client's shared output printer, and each block is framed by blank lines.
 */
package com.vector.licensing.client.cli;

import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.actions.model.LicenseActionContext;
import com.vector.licensing.client.actions.model.LicenseActivationContext;
import com.vector.licensing.client.actions.model.LicenseDeactivationContext;
import com.vector.licensing.client.actions.model.LicenseInstallContext;
import com.vector.licensing.client.actions.model.LicenseOfflineActivationContext;
import com.vector.licensing.client.actions.model.LicenseOfflineDeactivationContext;
import com.vector.licensing.client.actions.model.LicenseOfflineUpdateContext;
import com.vector.licensing.client.actions.model.LicenseUpdateContext;
import com.vector.licensing.client.actions.model.LicenseUploadContext;
import com.vector.licensing.client.model.IContainer;

import java.io.IOException;
import java.io.PrintStream;
import java.util.stream.Collectors;

/**
 * Utility class.
 */
public class CliUtil {

    /**
     * Every prefix is ten characters wide, so the values after the colons line up in the summary.
     */
    private static final String PREFIX_ACTN = "Action  : ";
    private static final String PREFIX_AKEY = "Key     : ";
    private static final String PREFIX_TRGT = "Target  : ";
    private static final String PREFIX_LICS = "License : ";
    private static final String PREFIX_INST = "Update  : ";
    private static final String PREFIX_RQST = "Request : ";
    private static final String PREFIX_RSPN = "Response: ";
    private static final String PREFIX_RCPT = "Receipt : ";

    /**
     * Prints the provided table to the provided print stream.
     *
     * @param rows        rows of the table
     * @param colWidths   widths of the table columns
     * @param printStream stream to print to
     */
    public static void printTableToConsole(final String[][] rows, final int[] colWidths, final PrintStream printStream) {
        // With no rows nothing is printed, not even the rule; otherwise colWidths must have at
        // least one entry.
        if (rows.length == 0) {
            return;
        }
        String pattern = " %-" + colWidths[0] + "s ";
        // Tracks the printed width of each row: for widths {5, 3} the pattern is " %-5s | %-3s ",
        // so the width is (1+5+1) + (2+3+1) = 13 dashes.
        int fullTableWidth = 1 + colWidths[0] + 1;
        for (int i = 1; i < colWidths.length; i++) {
            pattern = pattern.concat("| %-" + colWidths[i] + "s ");
            fullTableWidth = fullTableWidth + 2 + colWidths[i] + 1;
        }

        for (int i = 0; i < rows.length; i++) {
            // Row 0 is treated as the header, so the dashed rule is printed just before the second
            // row and never when there is only one row.
            if (i == 1) {
                for (int k = 0; k < fullTableWidth; k++) {
                    printStream.print("-");
                }
                printStream.println();
            }
            // Each row must supply at least as many cells as there are widths; extra cells are
            // ignored, and longer values are padded to no width and are not cut.
            printStream.printf(pattern + "%n", (Object[]) rows[i]);
        }
        printStream.flush();
    }

    /**
     * Prints the action name, then lines chosen by the context's runtime type; a null context
     * gives only the action line.
     */
    public static void printSummary(final String actionType, final LicenseActionContext context) {
        final PrintStream output = VectorLicenseClient.getOutputPrinter();

        output.println();
        output.println(PREFIX_ACTN + actionType);
        if (context != null) {
            // Install, upload and both update contexts print only their own paths or targets;
            // every other context falls through to the license id listing.
            if (context instanceof LicenseInstallContext) {
                final LicenseInstallContext lic = (LicenseInstallContext) context;
                output.println(PREFIX_INST + lic.getUploadFilePath());
                output.println(PREFIX_TRGT + lic.getTarget().getName());
                output.println(PREFIX_RCPT + lic.getReceiptFilePath());
            } else if (context instanceof LicenseUploadContext) {
                final LicenseUploadContext luc = (LicenseUploadContext) context;
                if (luc.isRequest()) {
                    output.println(PREFIX_RQST + luc.getUploadFilePath());
                    output.println(PREFIX_RSPN + luc.getResponseFilePath());
                } else {
                    output.println(PREFIX_RCPT + luc.getUploadFilePath());
                }
            } else if (context instanceof LicenseUpdateContext) {
                final LicenseUpdateContext luc = (LicenseUpdateContext) context;
                output.println(PREFIX_TRGT + luc.getTarget().getName());
            } else if (context instanceof LicenseOfflineUpdateContext) {
                final LicenseOfflineUpdateContext luc = (LicenseOfflineUpdateContext) context;
                // An offline update can cover several containers, so one target line is printed
                // per container.
                luc.getTarget().forEach(c -> output.println(CliUtil.PREFIX_TRGT + c.getName()));
            } else {
                // These two checks are separate ifs, not else-if, and both fall through to the
                // shared license and request lines.
                if (context instanceof LicenseActivationContext) {
                    final LicenseActivationContext lac = (LicenseActivationContext) context;
                    output.println(PREFIX_TRGT + lac.getTarget().getName());
                    output.println(PREFIX_AKEY + lac.getRepoKey().getId());

                }
                if (context instanceof LicenseDeactivationContext) {
                    final LicenseDeactivationContext lac = (LicenseDeactivationContext) context;
                    output.println(PREFIX_TRGT + lac.getTarget().getName());
                }
                // License ids are joined with commas and no spaces, for example "101,202".
                output.println(PREFIX_LICS + context.getVectorLicenseIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
                try {
                    if (context instanceof LicenseOfflineActivationContext) {
                        output.println(PREFIX_RQST + ((LicenseOfflineActivationContext) context).getPath());
                    } else if (context instanceof LicenseOfflineDeactivationContext) {
                        output.println(PREFIX_RQST + ((LicenseOfflineDeactivationContext) context).getPath());
                    }
                }
                catch (final IOException e) {
                    // the request path is omitted from the summary
                }
            }
        }
        output.println();
    }

    /**
     * Summary for actions that only concern a container; a null target prints just the action
     * line.
     */
    public static void printSummary(final String actionType, final IContainer target) {
        final PrintStream output = VectorLicenseClient.getOutputPrinter();

        output.println();
        output.println(PREFIX_ACTN + actionType);
        if (target != null) {
            output.println(PREFIX_TRGT + target.getName());
        }
        output.println();
    }

}
