/*
 * Drives MainActivity end to end under Robolectric, with a MockWebServer playing the server API.
 * Each test queues JSON answers, launches through Host and advances the main looper. It then
 * checks views, dialogs, toasts, started intents, stored preferences and VpnStatus. Helpers build
 * the JSON from fixed servers whose configs are Base64 OpenVPN text. The base URL is set before
 * each test and the tunnel is stopped after it.
 */
package com.ixvoro.freevpn2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.ixvoro.freevpn2021.activity.MainActivity;
import com.ixvoro.freevpn2021.database.ServerDatabase;
import com.ixvoro.freevpn2021.network.model.VpnServer;

import de.blinkt.openvpn.core.VpnStatus;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Two Japanese servers and one German one; they differ in host name and in the remote line of
     * their configs, and BERLIN's remote line has no port.
     */
    private static final String TOKYO = server("tokyo-1", "Japan", "JP", config("client\nremote 192.0.2.10 1194\n"));
    private static final String OSAKA = server("osaka-1", "Japan", "JP", config("client\nremote 192.0.2.11 443\n"));
    private static final String BERLIN = server("berlin-1", "Germany", "DE", config("client\nremote 192.0.2.20\n"));

    /**
     * The rule gives each test a fresh mock server and shuts it down afterwards; answers are
     * served in the order they were enqueued.
     */
    @Rule
    public MockWebServer api = new MockWebServer();
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void pointAtApi() {
        // Runs before any launch, because ServerApiClient reads this property when it builds the
        // service.
        System.setProperty("server.api.url", api.url("/").toString());
    }

    @After
    public void stopVpn() {
        Host.stopVpn();
    }

    /**
     * Encodes the text's platform-default bytes in standard Base64, the form that configData
     * holds.
     */
    private static String config(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    /**
     * Every server shares the same ip, score and other figures; only host, country and config
     * vary, so the checks rely on host names.
     */
    private static String server(String host, String country, String code, String config) {
        return "{\"hostName\":\"" + host + "\",\"ip\":\"192.0.2.1\",\"score\":5,\"ping\":20,\"speed\":9000,"
                + "\"countryLong\":\"" + country + "\",\"countryShort\":\"" + code + "\",\"numVpnSessions\":2,"
                + "\"uptime\":60,\"totalUsers\":7,\"totalTraffic\":800,\"logType\":\"2weeks\",\"configData\":\"" + config + "\"}";
    }

    /**
     * group wraps servers in a servers array, and groups wraps those objects in a JSON array that
     * matches List of ServerGroup; groups() with no arguments gives the empty array.
     */
    private static String group(String... servers) {
        return "{\"servers\":[" + String.join(",", servers) + "]}";
    }

    private static MockResponse groups(String... groups) {
        return new MockResponse().setBody("[" + String.join(",", groups) + "]");
    }

    private void launch() throws Exception {
        controller = Host.launch();
        activity = controller.get();
    }

    /**
     * Waits for the server spinner to fill, which takes the fetch, the database write and the
     * spinner update. With a failing answer the wait stops after 10 s.
     */
    private void launchWithServers(MockResponse answer) throws Exception {
        api.enqueue(answer);
        launch();
        Host.idleUntil(() -> spinner(R.id.spinner_vpns).getCount() > 0);
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void goOffline() {
        // With no active network, NetworkChecker reports the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void storeServer() {
        // Stores France and paris-1 directly in the database, so a test can start with a saved
        // list without any fetch.
        new ServerDatabase(app).insertServer(new VpnServer("paris-1", "192.0.2.5", 1, 1, 1, "France", "FR",
                1, 1, 1, 1, "2weeks", config("remote 192.0.2.5\n")), 0);
    }

    /**
     * performIdentifierAction runs the drawer item's handler, as a tap on that item would.
     */
    private void navigate(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    private void tapStatusIcon() {
        activity.findViewById(R.id.img_stts).performClick();
        // Advancing the looper by 600 ms lets the work the tap posts with a delay run before the
        // test checks anything.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /** Taps Connect; the user allows the VPN in the system's dialog, and the tunnel starts. */
    private void startConnecting() {
        tapStatusIcon();
        // The tap asks for VPN permission with request code 70. Answering RESULT_OK plays the user
        // allowing it, and the start intent the app then issues goes to the service.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(70, ask.requestCode);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Host.startService();
    }

    /** Connected, and the connected state taken 500 ms after the tunnel reported it. */
    private void connect() throws Exception {
        startConnecting();
        Host.idleUntil(() -> label().startsWith("Connected"));
        // The 600 ms step lets the state change that is posted 500 ms after the tunnel reports
        // Connected take effect.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    private String label() {
        return view(R.id.play).getText().toString();
    }

    private Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Buttons of an AlertDialog act through the main looper. */
    private void press(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Start

    @Test
    public void startShowsMainScreenAndCountsLaunch() throws Exception {
        launch();
        assertTrue(activity.getApplication() instanceof AppHandler);
        assertEquals(activity.getString(R.string.connect), label());
        // A first launch raises open_count from 0 to 1, and 1 is not a multiple of 5, so no rating
        // prompt appears.
        assertEquals(1, prefs("app_data").getInt("open_count", 0));
    }

    // Server list

    @Test
    public void staleListIsFetchedStoredAndShown() throws Exception {
        // With no stored list and no timestamp the list counts as stale and is fetched: Japan has
        // two servers and Germany one.
        launchWithServers(groups(group(TOKYO, OSAKA), group(BERLIN)));
        assertEquals("/servers", api.takeRequest().getPath());
        // Countries sort by name, so Germany comes before Japan, and the first country's server,
        // berlin-1, is the one shown.
        assertEquals("Germany", spinner(R.id.spinner_countreis).getItemAtPosition(0).toString());
        assertEquals(2, spinner(R.id.spinner_countreis).getCount());
        assertEquals("berlin-1", spinner(R.id.spinner_vpns).getItemAtPosition(0).toString());
        // The last dialog, the loading one, is closed again once the list is shown.
        assertFalse(latestDialog().isShowing());
        assertTrue(prefs("timestamps").getLong("last_db_updated", 0) > 0);
    }

    @Test
    public void countryPickListsItsServers() throws Exception {
        launchWithServers(groups(group(TOKYO, BERLIN, OSAKA)));
        // Position 1 is Japan. Its servers come back in insertion order, tokyo-1 and then osaka-1,
        // even though BERLIN sat between them in the answer.
        spinner(R.id.spinner_countreis).setSelection(1);
        Host.idleUntil(() -> spinner(R.id.spinner_vpns).getCount() == 2);
        assertEquals("tokyo-1", spinner(R.id.spinner_vpns).getItemAtPosition(0).toString());
        assertEquals("osaka-1", spinner(R.id.spinner_vpns).getItemAtPosition(1).toString());
    }

    @Test
    public void listIsFetchedAtMostHourly() throws Exception {
        storeServer();
        // A list saved 59 minutes ago counts as fresh, so the stored France is shown without a
        // request. commit writes synchronously, before launch reads the value.
        prefs("timestamps").edit().putLong("last_db_updated", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(59)).commit();
        launch();
        assertEquals("France", spinner(R.id.spinner_countreis).getItemAtPosition(0).toString());
        // A list saved 61 minutes ago is stale, so this launch fetches and Germany replaces
        // France. A total of one request shows the first launch made none.
        prefs("timestamps").edit().putLong("last_db_updated", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(61)).commit();
        launchWithServers(groups(group(BERLIN)));
        assertEquals(1, api.getRequestCount());
        assertEquals("Germany", spinner(R.id.spinner_countreis).getItemAtPosition(0).toString());
    }

    @Test
    public void emptyAnswerKeepsStoredServers() throws Exception {
        storeServer();
        // An empty answer leaves the stored paris-1 in place but still writes last_db_updated.
        launchWithServers(groups());
        assertEquals("paris-1", spinner(R.id.spinner_vpns).getItemAtPosition(0).toString());
        assertTrue(prefs("timestamps").getLong("last_db_updated", 0) > 0);
    }

    @Test
    public void failedFetchOffersReloadOrClose() throws Exception {
        // The first answer fails with HTTP 500 and the second with a dropped connection, so the
        // reload fails as well.
        api.enqueue(new MockResponse().setResponseCode(500));
        api.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        launch();
        Host.idleUntil(() -> latestDialog() instanceof AlertDialog);
        Dialog first = latestDialog();
        // The positive button reloads: a second request is made and a new dialog replaces the
        // first. The negative button on that new dialog finishes the activity.
        press(DialogInterface.BUTTON_POSITIVE);
        Host.idleUntil(() -> latestDialog() != first);
        assertEquals(2, api.getRequestCount());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    /** The new screen skips the loading dialog; the old one is destroyed and no longer updated. */
    @Test
    public void updateServersRefetchesAndRebuildsScreen() throws Exception {
        launchWithServers(groups(group(BERLIN)));
        // Keeps the old screen's duration view so it can be checked after the rebuild.
        TextView oldTime = view(R.id.time_info_tv);
        String shown = oldTime.getText().toString();
        api.enqueue(groups(group(TOKYO)));
        // The update item fetches Japan and recreates the activity, so the controller returns a
        // different instance, which the test then adopts.
        navigate(R.id.nav_update);
        Host.idleUntil(() -> controller.get() != activity);
        activity = controller.get();
        assertEquals("Japan", spinner(R.id.spinner_countreis).getItemAtPosition(0).toString());
        assertFalse(latestDialog().isShowing());
        // This broadcast carries only a duration, and the duration shows in the new screen's time
        // view.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("connectionState").putExtra("duration", "00:09:09"));
        ShadowLooper.idleMainLooper();
        assertEquals("00:09:09", view(R.id.time_info_tv).getText().toString());
        assertEquals(shown, oldTime.getText().toString());
    }

    // Connect and disconnect

    @Test
    public void connectReachesConnectedToPickedServer() throws Exception {
        launchWithServers(groups(group(TOKYO)));
        startConnecting();
        // The label passes through Connecting and then reads Connected to, followed by the picked
        // server's host name.
        Host.idleUntil(() -> label().equals(activity.getString(R.string.Connecting)));
        Host.idleUntil(() -> label().startsWith("Connected"));
        assertEquals("Connected to tokyo-1", label());
        assertEquals(Color.GREEN, view(R.id.play).getCurrentTextColor());
        assertFalse(spinner(R.id.spinner_countreis).isEnabled());
        // The connected server's country code is saved under last_country_code in the timestamps
        // file.
        assertEquals("JP", prefs("timestamps").getString("last_country_code", null));
        // Pausing and resuming keeps the connected label instead of resetting it.
        controller.pause().resume();
        assertEquals("Connected to tokyo-1", label());
    }

    @Test
    public void badConfigShowsToastAndStartsNothing() throws Exception {
        // Two ways a profile can fail: a config with no remote line, and configData that is not
        // valid Base64. Both show the profile-loading error toast.
        String noRemote = server("nowhere-1", "Japan", "JP", config("client\ndev tun\n"));
        launchWithServers(groups(group(noRemote, server("broken-1", "Japan", "JP", "%%%"))));
        for (int position = 0; position < 2; position++) {
            spinner(R.id.spinner_vpns).setSelection(position);
            ShadowLooper.idleMainLooper();
            ShadowToast.reset();
            tapStatusIcon();
            assertEquals(activity.getString(R.string.server_error_loading_profile), ShadowToast.getTextOfLatestToast());
        }
        // Neither server led the app to request a service start.
        assertNull(Host.nextStart());
    }

    @Test
    public void disconnectStopsAtOnceWhileConnectingAndAsksWhenConnected() throws Exception {
        launchWithServers(groups(group(BERLIN)));
        startConnecting();
        ShadowLooper.idleMainLooper();
        // A tap while still connecting stops the tunnel at once, without a dialog. Once connected,
        // a tap asks first, and the positive button disconnects.
        activity.findViewById(R.id.img_stts).performClick();
        Host.idleUntil(() -> label().equals(activity.getString(R.string.connect)));
        assertFalse(VpnStatus.isVPNActive());
        connect();
        activity.findViewById(R.id.img_stts).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Host.idleUntil(() -> label().equals(activity.getString(R.string.connect)));
        assertFalse(VpnStatus.isVPNActive());
        // After disconnecting, the label is red and the country spinner, disabled while connected,
        // is enabled again.
        assertEquals(Color.RED, view(R.id.play).getCurrentTextColor());
        assertTrue(spinner(R.id.spinner_countreis).isEnabled());
    }

    @Test
    public void connectionFiguresShow() throws Exception {
        launch();
        // The three strings arrive already formatted and go into their views unchanged.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("connectionState")
                .putExtra("duration", "00:01:02").putExtra("byteIn", "12 kB").putExtra("byteOut", "3 kB"));
        ShadowLooper.idleMainLooper();
        assertEquals("00:01:02", view(R.id.time_info_tv).getText().toString());
        assertEquals("12 kB", view(R.id.byte_in_tv).getText().toString());
        assertEquals("3 kB", view(R.id.byte_out_tv).getText().toString());
    }

    // Drawer, rating, no internet

    @Test
    public void aboutShowsInTermsDialogThatCloses() throws Exception {
        launch();
        navigate(R.id.nav_about);
        Dialog terms = latestDialog();
        // The title and description views are found inside the dialog, not in the activity.
        assertEquals(activity.getString(R.string.About), ((TextView) terms.findViewById(R.id.title_tv)).getText().toString());
        assertTrue(((TextView) terms.findViewById(R.id.des_tv)).getText().toString().startsWith("Free VPN 2021"));
        terms.findViewById(R.id.iv_close_sub).performClick();
        assertFalse(terms.isShowing());
    }

    @Test
    public void shareSendsStoreLink() throws Exception {
        launch();
        navigate(R.id.nav_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the app's store page address.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.ixvoro.freevpn2021"));
    }

    @Test
    public void rateStoresRatingAndOpensStore() throws Exception {
        launch();
        activity.findViewById(R.id.rate_us_tv).performClick();
        latestDialog().findViewById(R.id.btn_rt).performClick();
        // Rating writes 420 to rate_index, the value StartupTasks treats as rated, and opens the
        // market page.
        assertEquals(420, prefs("app_data").getInt("rate_index", 0));
        assertEquals("market://details?id=com.ixvoro.freevpn2021", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void everyFifthLaunchAsksForRatingUnlessRated() throws Exception {
        // An open_count of 4 becomes 5 at launch, so the prompt shows. Later, 9 becomes 10, but
        // rate_index 420 suppresses the prompt.
        prefs("app_data").edit().putInt("open_count", 4).commit();
        launch();
        assertTrue(latestDialog().findViewById(R.id.btn_rt) != null);
        prefs("app_data").edit().putInt("open_count", 9).putInt("rate_index", 420).commit();
        launch();
        // The latest dialog is then a different one, which has no btn_rt view.
        assertNull(latestDialog().findViewById(R.id.btn_rt));
    }

    @Test
    public void offlineDialogClosesAppAtStartAndOnlyItselfOnConnect() throws Exception {
        launch();
        // Going offline after launch: tapping Connect shows the no-internet dialog, and its
        // positive button closes only that dialog.
        goOffline();
        tapStatusIcon();
        Dialog onConnect = latestDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(onConnect.isShowing());
        assertFalse(activity.isFinishing());
        // Launching while still offline shows the dialog at start, where the positive button
        // finishes the activity.
        launch();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
