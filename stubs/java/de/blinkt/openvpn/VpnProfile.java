// Stand-in for the OpenVPN for Android library (not served here): a profile made from an OpenVPN
// config, holding what the tunnel stand-in (core.OpenVPNService) uses.
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {

    public String mName;
    public String mServerName;
    public String mServerPort = "1194";
    private final String uuid = UUID.randomUUID().toString();

    /** The profile's id, by which ProfileManager keeps it. */
    public String getUUIDString() {
        return uuid;
    }
}
