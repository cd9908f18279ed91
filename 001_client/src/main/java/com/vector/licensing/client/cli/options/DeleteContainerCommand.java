/*
 * Implements the deleteContainer command. After the user types the confirmation word on standard
 * input, it calls CodeMeter.CmLtCleanup on the box handle of each container returned by
 * getLocalContainers(false). A failed read or a mismatched confirmation prints an abort message
 * and touches no container. Per-container results go only to the log, while start and finish
 * messages bracket the run on the output stream.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.manager.container.IContainerManager;
import com.vector.licensing.client.model.IContainer;
import com.wibu.CodeMeter.CodeMeter;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Deletes the contents of all connected local containers.
 * <b>
 * Requires manual user confirmation (stdin).
 * 
 */
public class DeleteContainerCommand extends LicenseCommand {
    
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String SHORT_CMD = "dc";

    private static final String LONG_CMD = "deleteContainer";

    private boolean verbose = false;

    private final PrintStream output;

    public DeleteContainerCommand() {
        super(SHORT_CMD, LONG_CMD, false, Messages.getString("cli.deleteContainer.desc"));
        this.addCommandOption(DefaultOptions.VERBOSE, o -> this.verbose = true);
        this.output = VectorLicenseClient.getOutputPrinter();
    }

    @Override
    public boolean isVerbose() {
        return this.verbose;
    }

    @Override
    public void run() {
        this.output.print(Messages.getString("deleteContainer.confirm"));
        try {
            // the confirmation word plus a line break
            byte[] buffer = new byte[7];
            // Only one read call is made. Fewer than 7 bytes, e.g. "del" plus a newline, aborts.
            // Of longer input only the first 7 bytes count, so "delete\r\n" passes after trim
            // while "deleteX" does not.
            int read = System.in.read(buffer, 0, 7);
            if (read != 7) {
                this.output.print(Messages.getString("deleteContainer.abort"));
                return;
            }
            String inString = new String(buffer, StandardCharsets.UTF_8).trim();
            if (!"delete".equals(inString)) {
                this.output.print(Messages.getString("deleteContainer.abort"));
                return;
            }
        } catch (IOException e) {
            LOGGER.error(e);
            this.output.print(Messages.getString("deleteContainer.abort"));
            return;
        }
        this.output.println(Messages.getString("deleteContainer.start"));
        final IContainerManager containerManager = VectorLicenseClient.getContainerManager();
        final Collection<IContainer> localContainers = containerManager.getLocalContainers(false);
        localContainers.forEach(container -> {
            container.withBoxHandle(containerHandle -> {
                //don't access output writer from other threads
                boolean success = CodeMeter.CmLtCleanup(containerHandle, 8L);
                // The result is logged with the container serial. A failure does not stop the
                // remaining containers.
                if (success) {
                    LOGGER.info(MessageFormat.format(Messages.getString("deleteContainer.deleteSuccess"), container.getSerial()));
                } else {
                    LOGGER.error(MessageFormat.format(Messages.getString("deleteContainer.deleteFailed"), container.getSerial()));
                }
            });
        });
        this.output.println(Messages.getString("deleteContainer.finish"));
    }


}
