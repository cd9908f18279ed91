/*
 * Public entry to the CodeMeter server search list, forwarding each operation to cmu; several
 * servers mean one cmu call per server.
 */
package com.vector.licensing.client.server;

import java.util.Collection;
import java.util.List;

public class SearchList {

    private static final String BROADCAST = "255.255.255.255";

    public static void addServers(Collection<String> servers) {
        servers.forEach(CmuCall::addServer);
    }

    public static void removeServers(Collection<String> servers) {
        servers.forEach(CmuCall::deleteServer);
    }

    public static void removeAll() {
        CmuCall.clearServerSearchList();
    }

    /**
     * Clearing removes the broadcast entry too, so it is added back afterwards.
     */
    public static void removeAllKeepBroadcast() {
        CmuCall.clearServerSearchList();
        CmuCall.addServer(BROADCAST);
    }

    public static List<String> getSearchList() {
        return CmuCall.getServerSearchList();
    }
}
