/*
 * Checks license servers by trying a CodeMeter access to each one and printing one of three
 * results per server. run builds the list to check, either the single server from the server
 * option or the search list, and passes each entry to checkServer. checkServer then falls back to
 * a ping when the access fails, to tell the two failure cases apart.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.server.SearchList;
import com.vector.licensing.client.server.ServerPing;
import com.wibu.CodeMeter.CodeMeter;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckServersCommand extends LicenseCommand
{
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String SHORT_CMD = "cs";
    private static final String LONG_CMD = "checkServers";

    /**
     * Null unless the server option is given, in which case this one server replaces the whole
     * search list.
     */
    private String server;
    private boolean verbose = false;
    private final PrintStream output;

    public CheckServersCommand()
    {
        super(SHORT_CMD, LONG_CMD, false, Messages.getString("cli.checkServers.desc"));
        this.addCommandOption(DefaultOptions.SERVER, option -> server = option.getValue());
        this.addCommandOption(DefaultOptions.VERBOSE, option -> verbose = true);
        this.output = VectorLicenseClient.getOutputPrinter();
    }

    @Override
    public boolean isVerbose()
    {
        return this.verbose;
    }

    @Override
    public void run()
    {
        List<String> servers;
        if (this.server != null)
        {
            servers = List.of(this.server);
        }
        else
        {
            servers = SearchList.getSearchList();
        }

        // The limited-broadcast entry is skipped, so only concrete server names are contacted.
        servers.stream()
            .filter(server -> !"255.255.255.255".equals(server))
            .forEach(this::checkServer);
    }

    private void checkServer(String server)
    {
        CodeMeter.CMACCESS2 cmAccess = new CodeMeter.CMACCESS2();
        cmAccess.ctrl = 1638656L;
        cmAccess.servername = server;

        // A nonzero handle means the access succeeded; the handle is released at once because only
        // reachability is being tested.
        long handle = CodeMeter.cmAccess2(1L, cmAccess);

        if (handle != 0L)
        {
            CodeMeter.cmRelease(handle);
            this.output.println(MessageFormat.format(Messages.getString("serverCheck.codeMeterOk"), server));
        }
        else
        {
            // After a failed access, the ping separates a reachable host whose CodeMeter access
            // failed from a host that cannot be reached at all.
            boolean ping = ServerPing.isReachable(server);
            if (ping)
            {
                this.output.println(MessageFormat.format(Messages.getString("serverCheck.codeMeterFail"), server));
            }
            else
            {
                this.output.println(MessageFormat.format(Messages.getString("serverCheck.pingFail"), server));
            }
        }
    }
}
