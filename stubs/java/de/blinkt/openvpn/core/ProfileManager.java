// Stand-in for the OpenVPN for Android library (see VpnProfile): the profiles, by id, and the one
// the tunnel stand-in runs.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.HashMap;
import java.util.Map;

public class ProfileManager {

    private static final ProfileManager INSTANCE = new ProfileManager();
    private static final Map<String, VpnProfile> profiles = new HashMap<>();
    private static VpnProfile connectedProfile;

    public static ProfileManager getInstance(Context context) {
        return INSTANCE;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    static VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }

    static VpnProfile getConnectedVpnProfile() {
        return connectedProfile;
    }

    static void setConnectedVpnProfile(VpnProfile profile) {
        connectedProfile = profile;
    }

    /** The running tunnel stops at its next step. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
