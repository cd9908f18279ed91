/*
 * Imports a name list file into CodeMeter by passing its path to cmu.
 */
package com.vector.licensing.client.server;

import java.nio.file.Path;

public class NameList {

    public static void importFile(Path nameListFile) {
        CmuCall.importNameList(nameListFile);
    }

}
