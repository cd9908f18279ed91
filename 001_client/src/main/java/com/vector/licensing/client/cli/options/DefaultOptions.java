/*
 * Holds shared Apache Commons CLI Option instances that several commands register, plus two
 * helpers that turn option values into settings. Each Option is built from a name, a flag for
 * whether it takes an argument, and a localized description fetched from Messages when the class
 * loads. Static blocks then set argument names and group membership. Static initializers run in
 * text order, so each option exists before the block that configures it. Because the instances are
 * shared, a change to one affects every command that registers it.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;

/**
 * Collects options which can be used by more than a single command instance.
 */
public class DefaultOptions {

    private static final String LOCAL_OPTION = "local";

    public static final Option LOCAL = new Option(
            LOCAL_OPTION
            , false
            , Messages.getString("cli.local.desc")
    );

    private static final String DONGLE_OPTION = "dongle";

    public static final Option DONGLE = new Option(
            DONGLE_OPTION
            , false
            , Messages.getString("cli.dongle.desc")
    );

    private static final String DEVICE_SERIAL_OPTION = "deviceSerial";

    /**
     * Takes an argument, which handlers such as the one in DeactivationCommand read through
     * getValue().
     */
    public static final Option DEVICE_SERIAL = new Option(
            DEVICE_SERIAL_OPTION
            , true
            , Messages.getString("cli.deviceSerial.desc")
    );

    static {
        DEVICE_SERIAL.setArgName("serial");
    }

    /**
     * A Commons CLI OptionGroup allows at most one of its options per command line, so local,
     * dongle and deviceSerial exclude each other.
     */
    public static final OptionGroup GROUP_TARGET = new OptionGroup();

    /**
     * Variant without dongle. The same Option instances belong to both groups.
     */
    public static final OptionGroup GROUP_TARGET_LOCAL = new OptionGroup();

    static {
        GROUP_TARGET.addOption(LOCAL);
        GROUP_TARGET.addOption(DONGLE);
        GROUP_TARGET.addOption(DEVICE_SERIAL);
        
        GROUP_TARGET_LOCAL.addOption(LOCAL);
        GROUP_TARGET_LOCAL.addOption(DEVICE_SERIAL);
    }

    private static final String OFFLINE_OPTION = "offline";

    public static final Option OFFLINE = new Option(
            OFFLINE_OPTION
            , false
            , Messages.getString("cli.offline.desc")
    );

    private static final String LICENSES_OPTION = "licenses";

    public static final Option LICENSES = new Option(
            LICENSES_OPTION
            , true
            , Messages.getString("cli.licenses.desc")
    );

    static {
        // The argument name only affects help output, e.g. "-licenses <license IDs>".
        LICENSES.setArgName("license IDs");
    }

    private static final String LICENSE_TYPE_OPTION = "licenseType";

    public static final Option LICENSE_TYPE = new Option(
            LICENSE_TYPE_OPTION
            , true
            , Messages.getString("cli.licenseType.desc")
    );

    private static final String ALL_OPTION = "all";

    public static final Option ALL = new Option(
            ALL_OPTION
            , false
            , Messages.getString("cli.all.desc")
    );

    private static final String OUTPUT_PATH_OPTION = "outputPath";

    public static final Option OUTPUT_PATH = new Option(
            OUTPUT_PATH_OPTION
            , true
            , Messages.getString("cli.outputPath.desc")
    );

    static {
        OUTPUT_PATH.setArgName("path");
    }

    private static final String OVERWRITE_OPTION = "overwrite";

    public static final Option OVERWRITE = new Option(
            OVERWRITE_OPTION
            , false
            , Messages.getString("cli.overwrite.desc")
    );

    private static final String UPLOAD_FILE_OPTION = "uploadFile";

    public static final Option UPLOAD_FILE = new Option(
            UPLOAD_FILE_OPTION
            , true
            , Messages.getString("cli.uploadFile.desc")
    );

    static {
        UPLOAD_FILE.setArgName("path");
    }

    private static final String UPDATE_FILE_OPTION = "updateFile";

    public static final Option UPDATE_FILE = new Option(
            UPDATE_FILE_OPTION
            , true
            , Messages.getString("cli.updateFile.desc")
    );

    static {
        UPDATE_FILE.setArgName("path");
    }

    private static final String NAME_LIST_OPTION = "nameList";

    public static final Option NAME_LIST = new Option(
            NAME_LIST_OPTION
            , true
            , Messages.getString("cli.nameList.desc")
    );

    private static final String NAME_LIST_FILE_OPTION = "nameListFile";

    public static final Option NAME_LIST_FILE = new Option(
            NAME_LIST_FILE_OPTION
            , true
            , Messages.getString("cli.nameListFile.desc")
    );

    private static final String IGNORE_CASE_OPTION = "ignoreCase";

    public static final Option IGNORE_CASE = new Option(
            IGNORE_CASE_OPTION
            , true
            , Messages.getString("cli.ignoreCase.desc")
    );

    private static final String SERVER_OPTION = "server";

    public static final Option SERVER = new Option(
            SERVER_OPTION
            , true
            , Messages.getString("cli.server.desc")
    );

    private static final String VERBOSE_OPTION = "verbose";

    public static final Option VERBOSE = new Option(
            VERBOSE_OPTION
            , false
            , Messages.getString("cli.verbose.desc")
    );

    // ---- Options Parsing ----

    public static Consumer<Option> parseLicenseType(Consumer<String> setType, Consumer<String> setUser) {
        // Builds a handler that splits a licenseType value into type and user. "type1,user1" gives
        // type "type1" and user "user1". With a limit of -1, "type1," gives user "" rather than an
        // out-of-range index. A third comma-separated part is ignored. Without a comma, a second
        // value, if present, becomes the user. A null or empty value list calls neither consumer.
        return option -> {
            final List<String> values = option.getValuesList();
            if (values != null && !values.isEmpty()) {
                String firstTypeArg = values.get(0);
                if (firstTypeArg.contains(",")) { // type + user
                    String[] split = firstTypeArg.split(",", -1);
                    setType.accept(split[0]);
                    setUser.accept(split[1]);
                } else { // type, user separate or just type
                    setType.accept(firstTypeArg);
                    if (values.size() > 1) {
                        setUser.accept(values.get(1));
                    }
                }
            }
        };
    }

    /**
     * Matched case-sensitively, so "FALSE" or "No" parse as true.
     */
    private static final List<String> NO_VALUES = List.of("false", "no", "0");

    /**
     * A null value makes contains on a List.of list throw NullPointerException instead of
     * returning a result.
     */
    public static boolean parseBoolean(String value) {
        // every value other than a known negative one counts as true
        return !NO_VALUES.contains(value);
    }
}
