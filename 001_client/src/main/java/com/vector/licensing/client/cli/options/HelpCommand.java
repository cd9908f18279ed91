package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Works in two modes: general help listing all commands, or help bound to one command.
 */
public class HelpCommand extends LicenseCommand {

    private static final long serialVersionUID = 3643629084912312076L;

    private final Supplier<Options> stdHelp;
    private Optional<LicenseCommand> commandHelp;
    private final Collection<LicenseCommand> licensingCommands;

    /**
     * Constructor for standard command-line options.
     *
     * @param licensingCommands Collection of LicensingCommands from VectorLicenseClient.
     * @param stdHelp           Supplier delivering a fresh set of standard comand-line options.
     */
    public HelpCommand(Collection<LicenseCommand> licensingCommands, Supplier<Options> stdHelp) {
        super("h", "help", true, Messages.getString("cli.help.description"));
        // The command name after -h is optional; without it the general help is shown.
        this.setOptionalArg(true);
        this.setArgName("command");
        this.stdHelp = stdHelp;
        this.commandHelp = Optional.empty();
        this.licensingCommands = licensingCommands;
    }

    /**
     * Constructor for command-specific help.
     *
     * @param subCommand Command for which help is printed.
     */
    public HelpCommand(LicenseCommand subCommand) {
        super("h", "help", true, Messages.getString("cli.help.description"));
        this.setOptionalArg(true);
        this.setArgName("command");
        // Empty fallback, used only if no command is bound.
        this.stdHelp = Options::new;
        this.commandHelp = Optional.of(subCommand);
        this.licensingCommands = Collections.emptyList();
    }

    /**
     * Parses the given options for the -h(elp) command option, identifies the command for which help should be displayed and
     * retains it in order to print out the command-specific help information later.
     *
     * @param options Options of the license action handler.
     */
    @Override
    public void parseOptions(Option[] options) {
        // Matches only the exact HelpCommand class. A missing argument makes getValue return null,
        // which map turns into empty, as does an unknown command name. Either way the general help
        // is shown, and any earlier selection is replaced.
        this.commandHelp = Arrays.stream(options)
                .filter(cmd -> cmd.getClass().equals(HelpCommand.class))
                .findAny()
                .map(Option::getValue)
                .flatMap(this::resolveCommand);
    }

    private Optional<LicenseCommand> resolveCommand(String helpOpt) {
        // The first match in collection order wins.
        return this.licensingCommands.stream()
                .filter(cmd -> matchOption(cmd, helpOpt))
                .findFirst();
    }

    /**
     * Case-insensitive against the short or long name, so "D" and "DEACTIVATE" both select the
     * command whose names are "d" and "deactivate". A null long name never matches.
     */
    private static boolean matchOption(Option option, String input) {
        String opt = option.getOpt();
        String longOpt = option.getLongOpt();
        if (input.equalsIgnoreCase(opt)) {
            return true;
        } else {
            return input.equalsIgnoreCase(longOpt);
        }
    }

    /**
     * Action to invoke the command.
     */
    @Override
    public void run() {
        // The supplier is asked for a fresh option set on each run.
        Options helpOptions = this.commandHelp.map(LicenseCommand::getHelpOptions).orElseGet(this.stdHelp);
        // For this command itself the result would be "VectorLicenseClient -help [<command>]".
        String baseSyntax = "VectorLicenseClient" + this.commandHelp
            .map(HelpCommand::buildSubcommandUsageString)
            .orElse("");
        // The header stays empty in general mode.
        String header = this.commandHelp.map(Option::getDescription).orElse("");

        PrintWriter writer = new PrintWriter(VectorLicenseClient.getOutputPrinter());
        new HelpFormatter().printHelp(
                writer,
                120, //maximum screen width
                baseSyntax,
                header,
                helpOptions,
                5, //tab indentation for left padding
                5, //tab indentation for description text
                "",
                true //generate the usage statement automatically
        );
        writer.println(Messages.getString("cli.help.htmlHelpAppendix"));
        writer.flush();
    }

    /**
     * Returns an encoded string representing how this command is invoked on the command line.
     *
     * @param command Command for which the string is constructed.
     * @return Suffix of an invocation string for the given command.
     */
    private static String buildSubcommandUsageString(LicenseCommand command) {
        return " -" + command.getLongOpt() + buildCommandArgString(command);
    }

    /**
     * Builds the description of the command's arguments for the command usage string.
     *
     * @param command Command to process.
     * @return Appendix to the command usage string with respect to arguments.
     */
    private static String buildCommandArgString(LicenseCommand command) {
        String argsStr = "";
        // An optional argument takes precedence, so it is shown in brackets.
        if (command.hasOptionalArg()) {
            argsStr = " [" + buildArgPlaceholder(command) + "]";
        } else if (command.hasArg()) {
            argsStr = " " + buildArgPlaceholder(command);
        }
        return argsStr;
    }

    /**
     * For generating the formatted argument list for a command.
     *
     * @param command LicenseCommand to operate on.
     * @return Formatted command arguments placeholder text.
     */
    private static String buildArgPlaceholder(LicenseCommand command) {
        String argName = command.getArgName();
        String placeholderName;
        if (argName == null) {
            // Commands without an argument name get "<arg>".
            placeholderName = "arg";
        } else {
            placeholderName = argName;
        }
        return "<" + placeholderName + ">";
    }

    /**
     * Indicates that this command is not verbose.
     *
     * @return Value indicating if this command is verbose.
     */
    @Override
    public boolean isVerbose() {
        return false;
    }

}
