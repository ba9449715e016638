// Stand-in for the OpenVPN for Android library (see VpnProfile): the tunnel's last state.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.util.Log;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NOTCONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String lastMessage = "";
    private static int lastResId;

    public static synchronized void updateStateString(String state, String message, int resId,
                                                      ConnectionStatus level) {
        Log.i("VpnStatus", state + " " + level + " " + message);
        // Here the state is only stored and logged, while the real VpnStatus also passes it to its
        // registered state listeners.
        lastLevel = level;
        lastMessage = message;
        lastResId = resId;
    }

    /** The last state's message, or its string resource when it came with none. */
    public static synchronized String getLastCleanLogMessage(Context context) {
        return lastMessage.isEmpty() && lastResId != 0 ? context.getString(lastResId) : lastMessage;
    }

    public static synchronized boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static void logError(int resId) {
        Log.e("VpnStatus", "error, string resource " + resId);
    }
}
