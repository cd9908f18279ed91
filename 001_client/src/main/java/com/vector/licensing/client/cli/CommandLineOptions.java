/*
 * Builds the Apache Commons CLI option set for the licensing client: every command is registered
 * as a mutually exclusive option group, along with the sub-options of all commands and a help
 * command. Option lookups are made case-insensitive by mapping lower-cased names back to their
 * registered spelling, and the lookup methods the parser consults are overridden to go through
 * that map. Parsing returns whichever command appears on the command line, after handing it all
 * the parsed options.
 */
package com.vector.licensing.client.cli;

import com.vector.licensing.client.cli.options.ActivationCommand;
import com.vector.licensing.client.cli.options.AddServersCommand;
import com.vector.licensing.client.cli.options.BorrowCommand;
import com.vector.licensing.client.cli.options.CheckServersCommand;
import com.vector.licensing.client.cli.options.CleanupCommand;
import com.vector.licensing.client.cli.options.CreateNameListFileCommand;
import com.vector.licensing.client.cli.options.DeactivationCommand;
import com.vector.licensing.client.cli.options.DeleteContainerCommand;
import com.vector.licensing.client.cli.options.HelpCommand;
import com.vector.licensing.client.cli.options.ImportNameListCommand;
import com.vector.licensing.client.cli.options.ImportNameListFileCommand;
import com.vector.licensing.client.cli.options.InstallCommand;
import com.vector.licensing.client.cli.options.LicenseCommand;
import com.vector.licensing.client.cli.options.LicenseServerCommand;
import com.vector.licensing.client.cli.options.ListCommand;
import com.vector.licensing.client.cli.options.ReactivationCommand;
import com.vector.licensing.client.cli.options.RemoveAllServersCommand;
import com.vector.licensing.client.cli.options.RemoveServersCommand;
import com.vector.licensing.client.cli.options.RepairBorrowedCommand;
import com.vector.licensing.client.cli.options.RepairCommand;
import com.vector.licensing.client.cli.options.ReturnCommand;
import com.vector.licensing.client.cli.options.UpdateCommand;
import com.vector.licensing.client.cli.options.UploadCommand;
import com.vector.licensing.client.cli.options.VersionCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CommandLineOptions extends Options {

    private static final long serialVersionUID = -1134137713584906103L;
    /**
     * Registration order is the order used for the option group and for finding the parsed
     * command.
     */
    private final ArrayList<LicenseCommand> licensingCommands;
    /**
     * Maps each lower-cased option name to the registered spelling, e.g. a long name "ListAll"
     * adds "listall", "-listall" and "--listall", each pointing to the form with the original
     * case.
     */
    private final Map<String, String>       lowerCaseOptions = new HashMap<>();
    private HelpCommand helpCommand;

    /**
     * Every command must be in the list before addCommands runs, because the group and the
     * sub-option set are built from it.
     */
    public CommandLineOptions() throws RuntimeException {
        super();
        this.licensingCommands = new ArrayList<>();

        this.licensingCommands.add(new ListCommand());

        this.licensingCommands.add(new ActivationCommand());
        this.licensingCommands.add(new DeactivationCommand());
        this.licensingCommands.add(new ReactivationCommand());
        this.licensingCommands.add(new BorrowCommand());
        this.licensingCommands.add(new ReturnCommand());
        this.licensingCommands.add(new CleanupCommand());
        this.licensingCommands.add(new RepairBorrowedCommand());

        this.licensingCommands.add(new InstallCommand());
        this.licensingCommands.add(new UpdateCommand());
        this.licensingCommands.add(new UploadCommand());
        this.licensingCommands.add(new RepairCommand());

        this.licensingCommands.add(new LicenseServerCommand());
        this.licensingCommands.add(new AddServersCommand());
        this.licensingCommands.add(new RemoveServersCommand());
        this.licensingCommands.add(new RemoveAllServersCommand());
        this.licensingCommands.add(new CheckServersCommand());

        this.licensingCommands.add(new CreateNameListFileCommand());
        this.licensingCommands.add(new ImportNameListCommand());
        this.licensingCommands.add(new ImportNameListFileCommand());
        this.licensingCommands.add(new DeleteContainerCommand());

        this.licensingCommands.add(new VersionCommand());
        this.addCommands();
    }

    /**
     * Parses the command line options to find the appropriate command line command and its options.
     *
     * @param args the command line arguments
     * @return the corresponding command to the provided command line options
     * @throws RuntimeException a parse failure will be wrapped by {@code RuntimeException}
     */
    public Optional<LicenseCommand> parse(final String[] args) {
        final DefaultParser parser = new DefaultParser();
        try {
            final CommandLine parsedCliOptions = parser.parse(this, args);
            // The group lets at most one command be given, so filtering on the parsed options
            // finds that one, or nothing if no command was given.
            final Optional<LicenseCommand> command = this.licensingCommands.stream().filter(cmd -> parsedCliOptions.hasOption(cmd.getOpt())).findAny();

            // The command receives every parsed option, not just its own, and must pick out what
            // it needs.
            command.ifPresent(cmd -> cmd.parseOptions(parsedCliOptions.getOptions()));

            return command;
        } catch (final ParseException e) {
            throw new RuntimeException("Failed to parse command line options: " + e.getMessage(), e);
        }
    }

    private void addCommands() {
        // The help command gets the command list and a supplier for the help options, so the
        // options are built when help runs, not now.
        this.helpCommand = new HelpCommand(this.licensingCommands, this::getHelpOptions);
        this.addOption(this.helpCommand);

        // Sub-options are added one by one and not grouped, so they may accompany whichever
        // command is chosen.
        this.addOptionGroup(this.getLicensingCommandGroup());
        this.getLicenseCommandOptions().forEach(o -> this.addOption(o));
    }

    /**
     * Prints the help to the normal output stream.
     */
    public void printHelp() {
        this.helpCommand.run();
    }

    /**
     * Help lists only the commands, in a fresh Options instance that does not include their
     * sub-options.
     */
    private Options getHelpOptions() {
        final Options options = new Options();
        options.addOptionGroup(this.getLicensingCommandGroup());
        return options;
    }

    private OptionGroup getLicensingCommandGroup() {
        // A new group is built on each call, so the parser's group and the help group do not share
        // selection state.
        final OptionGroup licenseCmdGroup = new OptionGroup();
        for (final LicenseCommand licenseCommand : this.licensingCommands) {
            licenseCmdGroup.addOption(licenseCommand);
        }
        return licenseCmdGroup;
    }

    private Set<Option> getLicenseCommandOptions() {
        // A set, so an Option instance returned by several commands is added once.
        final Set<Option> licenseCommandOptions = new HashSet<>();
        for (final LicenseCommand licenseCommand : this.licensingCommands) {
            licenseCommandOptions.addAll(licenseCommand.getOptions());
        }
        return licenseCommandOptions;
    }

    /**
     * Appends the command to the command list before registering it, so it also joins the command
     * group and can be returned by parse.
     */
    private void addOption(final LicenseCommand opt) {
        this.licensingCommands.add(opt);
        this.addOption((Option) opt);
    }

    @Override
    public Options addOption(final Option opt) {
        // Every registration goes through here, so the lower-case map covers all options,
        // including those added by the superclass's group handling.
        this.putLowerCase(opt);
        return super.addOption(opt);
    }

    /**
     * Long names get three keys, bare and with one or two dashes, so a lookup succeeds however
     * many dashes are still attached when it arrives.
     */
    private void putLowerCase(final Option opt) {
        final String shortOpt = opt.getOpt();
        this.lowerCaseOptions.put(shortOpt.toLowerCase(), shortOpt);

        final String longOpt = opt.getLongOpt();
        if (longOpt != null) {
            this.lowerCaseOptions.put(longOpt.toLowerCase(), longOpt);
            this.lowerCaseOptions.put("-" + longOpt.toLowerCase(), "-" + longOpt);
            this.lowerCaseOptions.put("--" + longOpt.toLowerCase(), "--" + longOpt);
        }
    }

    private String normalizeOptionName(final String opt) {
        // Names not in the map pass through lower-cased; null stays null.
        return Optional.ofNullable(opt).map(String::toLowerCase).map(lc -> this.lowerCaseOptions.getOrDefault(lc, lc)).orElse(null);
    }

    @Override
    public boolean hasOption(final String opt) {
        // DefaultParser consults these lookups while tokenizing, so overriding them is what makes
        // typed option names case-insensitive.
        return super.hasOption(this.normalizeOptionName(opt));
    }

    @Override
    public boolean hasLongOption(final String opt) {
        return super.hasLongOption(this.normalizeOptionName(opt));
    }

    @Override
    public boolean hasShortOption(final String opt) {
        return super.hasShortOption(this.normalizeOptionName(opt));
    }

    @Override
    public Option getOption(final String opt) {
        return super.getOption(this.normalizeOptionName(opt));
    }

    /**
     * Partial names used for prefix matching are normalized the same way as full names, and a partial
     * name is matched against the lower-cased long names.
     */
    @Override
    public List<String> getMatchingOptions(final String opt) {
        // An exact long name goes to the library's own matching; otherwise dashes are stripped and
        // the long names are prefix-matched, e.g. "--Lis" becomes "lis" and matches any long name
        // starting with "lis".
        final String name = this.normalizeOptionName(opt);
        if (super.hasLongOption(name)) {
            return super.getMatchingOptions(name);
        }
        final String prefix = name.replaceFirst("^-+", "");
        // Returns registered spellings, so the parser's following getOption call resolves them.
        return this.getOptions().stream().map(Option::getLongOpt).filter(Objects::nonNull)
                .filter(longOpt -> longOpt.toLowerCase().startsWith(prefix)).collect(Collectors.toList());
    }

}
