/*
 * Static helpers that play the Android system under Robolectric. launch must run first: it sets
 * the device id, creates the OpenVPN service and registers its binder, then brings up the launcher
 * activity. nextStart and startService pass the app's start request to that same service,
 * idleUntil advances the main looper, and stopVpn resets the shared tunnel state.
 */
package com.ixvoro.freevpn2021;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;


import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric, for the tests and the launcher: the VPN service, bound
 * and started as Android would, the device's id, the launch of the manifest's launcher activity, the main looper.
 */
public class Host {

    /**
     * Replaced at each launch; startService and stopVpn use it, so they need launch to have run
     * first.
     */
    public static OpenVPNService vpnService;

    /** Launches the manifest's launcher activity under the manifest's application. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        AppHandler app = (AppHandler) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c1d0e2f3a4b6c7d");
        vpnService = Robolectric.buildService(OpenVPNService.class).create().get();
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // After this registration, a bind to OpenVPNService is given this binder, so the app
        // connects to the same vpnService instance that the tests drive.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                vpnService.onBind(bind));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> activity = (Class<T>) Class.forName(launch.getComponent().getClassName());
        // setup runs the activity through create, start, postCreate, resume and visible, so the
        // returned activity is already on screen.
        return Robolectric.buildActivity(activity, launch).setup();
    }

    /** The service start that the app asked for last (binding records one too), or null. */
    public static Intent nextStart() {
        AppHandler app = (AppHandler) RuntimeEnvironment.getApplication();
        Intent start;
        do {
            // Takes recorded intents from the queue and drops each one that has an action, such as
            // the bind's START_SERVICE intent. It returns the first one without an action, or null
            // once the queue is empty.
            start = shadowOf(app).getNextStartedService();
        } while (start != null && start.getAction() != null);
        return start;
    }

    /** Hands the service the start that the app asked for. */
    public static void startService() {
        // Uses flags 0 and startId 1; a null from nextStart is passed on unchanged.
        vpnService.onStartCommand(nextStart(), 0, 1);
    }

    /** Runs the main looper, 100 ms of its clock a step, until the condition holds or 10 s pass. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each step advances the looper clock by 100 ms so delayed posts fire, and the short
            // real sleep gives background threads, such as the HTTP call, time to post their
            // results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** Ends a tunnel that a test left up: the tunnel's state outlives the test. */
    public static void stopVpn() {
        if (vpnService.getManagement() != null) {
            vpnService.getManagement().stopVPN(false);
        }
        // Sets VpnStatus to not connected directly, so the next test starts from that state.
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }
}
