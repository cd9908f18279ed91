/*
 * Wraps calls to the cmu command line tool for editing the server search list and importing a name
 * list. Each method starts one cmu process through ProcessLauncher. Start failures and nonzero
 * exits are logged, never thrown, and the error template receives the exit code and the output.
 */
package com.vector.licensing.client.server;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

class CmuCall {

    private static final String CMU_BINARY = "cmu";
    private static final String CMU_ARG_ADD_SERVER = "--add-server";
    private static final String CMU_ARG_DEL_SERVER = "--delete-server";
    private static final String CMU_ARG_CLEAR_LIST = "--clear-serversearchlist";
    private static final String CMU_ARG_SHOW_LIST = "--show-serversearchlist";
    private static final String CMU_ARG_IMPORT_NAMELIST = "--import-namelist";
    private static final String CMU_ARG_FILE = "--file";
    private static final String ERROR_CALLING_CMU = "Error occurred while calling cmu.";
    private static final String ERROR_CMU_NO_SUCCESS = "Error occurred while calling cmu. Program returned code %d. Output was:\n%s";

    public static void addServer(String server) {
        new ProcessLauncher(CMU_BINARY, CMU_ARG_ADD_SERVER, server).runGetOutput(ERROR_CALLING_CMU, ERROR_CMU_NO_SUCCESS);
    }

    public static void deleteServer(String server) {
        new ProcessLauncher(CMU_BINARY, CMU_ARG_DEL_SERVER, server).runGetOutput(ERROR_CALLING_CMU, ERROR_CMU_NO_SUCCESS);
    }

    public static void clearServerSearchList() {
        new ProcessLauncher(CMU_BINARY, CMU_ARG_CLEAR_LIST).runGetOutput(ERROR_CALLING_CMU, ERROR_CMU_NO_SUCCESS);
    }

    public static List<String> getServerSearchList() {
        // A process that fails to start yields an empty list. After a nonzero exit the captured
        // stdout is still filtered.
        List<String> output = new ProcessLauncher(CMU_BINARY, CMU_ARG_SHOW_LIST).runGetOutput(ERROR_CALLING_CMU, ERROR_CMU_NO_SUCCESS);
        // Only lines indented by two spaces are list entries, so "  server1" gives "server1" and
        // unindented heading lines are dropped.
        return output.stream().filter(line -> line.startsWith("  ")).map(String::trim).collect(Collectors.toList());
    }

    public static void importNameList(Path nameListFile) {
        new ProcessLauncher(CMU_BINARY, CMU_ARG_IMPORT_NAMELIST, CMU_ARG_FILE, nameListFile.toString())
                .runGetOutput(ERROR_CALLING_CMU, ERROR_CMU_NO_SUCCESS);
    }
}
