/*
 * Checks reachability by sending one ping; only exit code 0 counts, and a ping that cannot start
 * gives false.
 */
package com.vector.licensing.client.server;

import com.vector.licensing.client.Messages;

public class ServerPing {

    public static boolean isReachable(String server) {
        ProcessLauncher launcher = new ProcessLauncher("ping", "-c", "1", server);
        return launcher.runCheckReturn(Messages.getString("ping.errorGeneric"), Messages.getString("ping.errorDetailed"));
    }

}
