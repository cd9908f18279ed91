/*
 * Creates a name list through the AbstractCreateNameListCommand flow, then imports the written
 * file via NameList.importFile and reports the list id. This class only supplies where the file
 * goes and what happens once it exists.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.server.NameList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportNameListCommand extends AbstractCreateNameListCommand {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String SHORT_CMD = "ni";

    private static final String LONG_CMD = "importNameList";

    public ImportNameListCommand() {
        super(SHORT_CMD, LONG_CMD, Messages.getString("cli.importNameList.desc"));
    }

    @Override
    protected Path getDefaultNameListFile(long nameListId) throws IOException {
        this.overwrite = true;
        return Files.createTempFile("NameList" + nameListId + "-", ".json");
    }

    @Override
    protected Path getDefaultNameListFile(Path directory, long nameListId) throws IOException {
        // Calls the base class's one-argument version, not the override above, and resolves its
        // result against directory.
        return directory.resolve(super.getDefaultNameListFile(nameListId));
    }

    @Override
    protected void onNameListCreated(long nameListId, Path nameListFile) {
        LOGGER.info(String.format(Messages.getString("cli.createNameListFile.infoNameListFileWritten"), nameListFile));
        if (this.isVerbose()) {
            this.output.printf(Messages.getString("cli.createNameListFile.infoNameListFileWritten"), nameListFile);
            this.output.println();
        }

        // The import runs after the file is written, and the success message follows it.
        NameList.importFile(nameListFile);

        final String message = String.format(Messages.getString("cli.importNameList.infoImported"), nameListId);
        LOGGER.info(message);
        this.output.println(message);
    }
}
