package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;

/**
 * A client command to create a name list file.
 */
public class CreateNameListFileCommand extends AbstractCreateNameListCommand
{
    private static final String SHORT_CMD = "nc";
    private static final String LONG_CMD = "createNameListFile";

    /**
     * Only supplies the command names and description.
     */
    public CreateNameListFileCommand()
    {
        super(SHORT_CMD, LONG_CMD, Messages.getString("cli.createNameListFile.desc"));
    }
}
