/*
 * Runs a license command on its own thread named after the command, turning a server maintenance
 * failure into a message on standard error.
 */
package com.vector.licensing.client.cli;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.cli.options.LicenseCommand;
import com.vector.licensing.client.com.rest.ServerMaintenanceException;

public class CommandThread extends Thread {

    public CommandThread(final LicenseCommand command) {
        super(command);
        // The name takes the form "Command_" followed by the command's name.
        this.setName("Command_" + command.getName());
    }

    @Override
    public void run() {
        try {
            // Thread.run calls the command passed to the constructor; exceptions other than
            // ServerMaintenanceException still end the thread uncaught.
            super.run();
        } catch (final ServerMaintenanceException e) {
            System.err.println(Messages.getString("serverMaintenance.headline"));
            System.err.println();
            System.err.println(e.getMessage());
            System.err.println();
        }
    }

}
