/*
 * Implements the importNameListFile command, which passes an existing file to NameList.importFile.
 * The command option itself carries the file path, captured by the handler registered on this.
 * run() then checks the path and imports the file. Errors are written to the log rather than to
 * the output stream.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.server.NameList;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportNameListFileCommand extends LicenseCommand {
    private static final Logger LOGGER = LogManager.getLogger();

    private final PrintStream output;


    private static final String SHORT_CMD = "nf";

    private static final String LONG_CMD = "importNameListFile";

    private String nameListFile = "";

    private boolean verbose = false;


    public ImportNameListFileCommand() {
        super(SHORT_CMD, LONG_CMD, true, Messages.getString("cli.importNameListFile.desc"));

        // Registering a handler on the command itself captures its own argument. getValue() gives
        // null when no value was supplied, hence the null check in run().
        this.addOptionHandler(this, o -> this.nameListFile = o.getValue());
        this.addCommandOption(DefaultOptions.VERBOSE, o -> this.verbose = true);

        this.output = VectorLicenseClient.getOutputPrinter();
    }

    @Override
    public boolean isVerbose() {
        return this.verbose;
    }

    @Override
    public void run() {
        if (this.nameListFile != null && !this.nameListFile.isEmpty()) {
            Path nameListPath = Paths.get(nameListFile);

            // A missing path or a directory stops here with log entries only. Unlike the
            // empty-value case, no help is printed.
            if (!Files.isRegularFile(nameListPath)) {
                LOGGER.error(Messages.getString("common.cli.parseError"));
                LOGGER.error(Messages.getString("cli.importNameListFile.errorFileNotExisting"), nameListPath);
                return;
            }

            NameList.importFile(nameListPath);

            final String message = String.format(Messages.getString("cli.importNameListFile.infoFileImported"), nameListPath);
            LOGGER.info(message);
            this.output.println(message);
        } else {
            // Reached when no path value was given. Help is printed so the user sees the expected
            // argument.
            LOGGER.error(Messages.getString("common.cli.parseError"));
            LOGGER.error(Messages.getString("cli.importNameListFile.errorNoFile"));
            this.printHelp();
        }

    }

}
