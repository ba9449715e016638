// Stand-in for the OpenVPN for Android library (see VpnProfile): the tunnel is a device, so this
// service opens none. It goes through the states of a connection to the profile's remote and
// reports them as the library does: the VPN_STATUS broadcast and VpnStatus, then each second the
// local "connectionState" broadcast. No traffic passes, so the byte counts stay at 0.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.blinkt.openvpn.VpnProfile;

import java.util.Locale;

public class OpenVPNService extends VpnService implements OpenVPNManagement {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    static final String EXTRA_PROFILE = "de.blinkt.openvpn.profileUUID";

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VpnProfile profile;
    private long connectedAt;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacksAndMessages(null);
        profile = ProfileManager.get(intent.getStringExtra(EXTRA_PROFILE));
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        ProfileManager.setConnectedVpnProfile(profile);
        connectedAt = -1;
        setState("CONNECTING", "Connecting to " + remote(), VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        handler.postDelayed(this::step, 1000);
        return START_NOT_STICKY;
    }

    /** Null while no tunnel runs. */
    public OpenVPNManagement getManagement() {
        return profile == null ? null : this;
    }

    @Override
    public boolean stopVPN(boolean replaceConnection) {
        handler.removeCallbacksAndMessages(null);
        profile = null;
        setState("NOPROCESS", "No process running.", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        stopSelf();
        return true;
    }

    /** Connects on the first step, then reports the connection each second, until stopped. */
    private void step() {
        if (ProfileManager.getConnectedVpnProfile() != profile) {
            stopVPN(false);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (connectedAt < 0) {
            connectedAt = now;
            // Here the state always turns to CONNECTED one second after the start, while the real
            // service gets there only once the server answers, and may fail or retry instead.
            setState("CONNECTED", "Connected to " + profile.mName + " (" + remote() + ")", VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        }
        long seconds = (now - connectedAt) / 1000;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("connectionState")
                .putExtra("duration", String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60))
                .putExtra("lastPacketReceive", String.valueOf(seconds))
                .putExtra("byteIn", "0 B")
                .putExtra("byteOut", "0 B"));
        handler.postDelayed(this::step, 1000);
    }

    private String remote() {
        return profile.mServerName + ":" + profile.mServerPort;
    }

    private void setState(String state, String message, VpnStatus.ConnectionStatus level) {
        VpnStatus.updateStateString(state, message, 0, level);
        sendBroadcast(new Intent("de.blinkt.openvpn.VPN_STATUS").putExtra("status", level.name()).putExtra("detailstatus", state));
    }
}
