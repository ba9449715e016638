/*
 * Gson fills servers from the JSON's servers array; the field stays null when that key is absent.
 */
package com.ixvoro.freevpn2021.network.model;

import java.util.List;

/**
 * The servers of one country, as the server API groups them.
 */
public class ServerGroup {

    private List<VpnServer> servers;

    public List<VpnServer> getServers() {
        return servers;
    }
}
