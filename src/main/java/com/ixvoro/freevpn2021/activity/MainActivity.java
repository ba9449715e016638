/*
 * Runs the app's main screen. It keeps a local server list refreshed from a remote API, lets the
 * user pick a country and then a server from two linked spinners, and starts or stops an OpenVPN
 * tunnel for that server. A country pick fills the server spinner from the database, and a server
 * pick builds pendingConfig. A tap on the status icon then turns that config into a VpnProfile,
 * asks for VPN permission and launches it. A global VPN status broadcast and a local
 * connectionState broadcast drive the label, icon, spinner lock and traffic counters. The static
 * selectedConfig marks a tunnel that this screen started.
 */
package com.ixvoro.freevpn2021.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvoro.freevpn2021.AppHandler;
import com.ixvoro.freevpn2021.R;
import com.ixvoro.freevpn2021.adapter.CountryAdapter;
import com.ixvoro.freevpn2021.adapter.VpnAdapter;
import com.ixvoro.freevpn2021.database.ServerDatabase;
import com.ixvoro.freevpn2021.model.Country;
import com.ixvoro.freevpn2021.model.ServerConfig;
import com.ixvoro.freevpn2021.network.api.ServerApiClient;
import com.ixvoro.freevpn2021.network.model.ServerGroup;
import com.ixvoro.freevpn2021.network.model.VpnServer;
import com.ixvoro.freevpn2021.utils.AdLifecycleHelper;
import com.ixvoro.freevpn2021.utils.HtmlTextFormatter;
import com.ixvoro.freevpn2021.utils.NetworkChecker;
import com.ixvoro.freevpn2021.utils.PrefsHelper;
import com.ixvoro.freevpn2021.utils.StartupTasks;
import com.ixvoro.freevpn2021.utils.TimestampPrefs;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    /**
     * Set when the activity is bound to OpenVPNService and cleared when that binding drops. It is
     * static, so a later instance of this activity sees it too. disconnectVpn reaches the tunnel's
     * management interface only while this is set.
     */
    private static OpenVPNService vpnService;
    /**
     * Static handle that each onCreate replaces and onDestroy closes. It holds the servers written
     * by saveServerList and answers the country list and per-country server queries.
     */
    static ServerDatabase database;
    /**
     * Config of the tunnel this screen started. startVpn sets it, and resetVpnUi or onResume
     * clears it once no tunnel is active. isVpnConnected treats null as disconnected, which is why
     * the connected-state paths can read its name.
     */
    public static ServerConfig selectedConfig;
    private TextView byteOutView;
    private TextView byteInView;
    private NetworkChecker networkChecker;
    /**
     * Holds last_db_updated, the refresh time read by canUpdateDb, and last_country_code, the
     * country of the last successful connect.
     */
    TimestampPrefs timestampPrefs;
    private boolean boundService = false;
    private BroadcastReceiver vpnStatusReceiver;
    private Dialog termsDialog;
    /**
     * True once the tunnel is known to be up. onConnectClick asks for confirmation before a
     * disconnect only when this is set.
     */
    private boolean connected = false;
    /**
     * Set by startVpn and cleared on the first connected report, so hiding progress, the pulse
     * animation and the post-connect interstitial happen once per connect.
     */
    private boolean connectRequested = false;
    private Dialog rateDialog;
    /**
     * Set only by the drawer's update item. When set, a successful refresh disconnects and
     * recreates the activity instead of just reloading the country spinner.
     */
    private boolean updateRequested = false;
    private TextView timeInfoView;
    private PrefsHelper appPrefs;
    private Animation animation;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private TextView termsBody;
    private TextView termsTitle;
    public TextView connectLabel;
    /**
     * Built by prepareVpnProfile and launched by onActivityResult, so it must be set before the
     * consent result arrives.
     */
    private VpnProfile vpnProfile;
    CountryAdapter countryAdapter;
    VpnAdapter vpnAdapter;
    /**
     * Full-screen, non-cancelable dialog shown while the server list loads at start-up;
     * dismissLoading closes it.
     */
    private Dialog loadingDialog;
    private InterstitialAd interstitialAd;
    Country selectedCountry;
    VpnServer selectedVpn;
    private ArrayList<Country> countries;
    /**
     * Backing list of VpnAdapter, which loadVpnsForCountry refills in place.
     */
    private ArrayList<VpnServer> vpnServers;
    private LinearLayout controlsLayout;
    /**
     * Set to true in onCreate; it gates the pulse animation once a connection is made.
     */
    private Boolean reconnectEnabled;
    /**
     * The Application object cast to AppHandler. Its server-list-reloaded flag outlives the
     * recreate after a requested refresh and tells onCreate to skip the loading dialog.
     */
    AppHandler appHandler;
    /**
     * True until the first interstitial load, which onCreate starts, has been seen by the ad
     * listener.
     */
    private boolean skipNextAd;
    private ImageView statusIcon;
    private ImageView rateIcon;
    /**
     * Built by VpnSpinnerListener from the picked server and copied into selectedConfig when
     * startVpn runs. It is null until a server is picked.
     */
    private ServerConfig pendingConfig;


    /**
     * Click handler for the share image. It opens the navigation drawer from the start edge and
     * does nothing while drawerLayout is unset.
     */
    private void openDrawer(View view) {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Plays the zoom animation on the dialog's icon and shows the rate dialog. initRateDialog must
     * have run first, since rateDialog is used without a check.
     */
    private void showRateDialog(View view) {
        if (rateIcon != null) {
            rateIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_in_out));
        }
        rateDialog.show();
    }

    /**
     * Handles a tap on the status icon. With an active tunnel from this screen, it stops at once
     * while still connecting and asks for confirmation once connected. Otherwise it shows the
     * offline notice in its non-finishing mode, or builds and starts a profile.
     */
    private void onConnectClick(View view) {
        if (isVpnConnected()) {
            // Still connecting, so no confirmation is asked for.
            if (!connected) {
                disconnectVpn();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            builder.setCancelable(false);
            builder.setTitle(R.string.Disconnect);
            builder.setMessage(R.string.DisconnectQues);
            builder.setPositiveButton(R.string.Disconnect, (dialog, which) -> onDisconnectConfirmed(dialog, which));
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            });
            builder.show();
        } else if (!isOnline()) {
            showNoInternetDialog(false);
        } else {
            prepareVpn();
        }
    }

    /**
     * Runs from the 500 ms delayed post in prepareVpn.
     */
    private void startVpnAfterDelay() {
        startVpn();
    }


    /**
     * Builds the rating dialog without showing it. The rate button stores a marker and opens the
     * store page, the later link just dismisses, and cancelling stops the icon animation.
     */
    public void initRateDialog() {
        this.rateDialog = new Dialog(this);
        this.rateDialog.setContentView(R.layout.rating_window);
        Button button = this.rateDialog.findViewById(R.id.btn_rt);
        this.rateIcon = this.rateDialog.findViewById(R.id.ic_rate_us);
        TextView textView = this.rateDialog.findViewById(R.id.btn_later);
        button.setOnClickListener(clickedView -> onRateClicked(clickedView));
        textView.setOnClickListener(clickedView -> closeRateDialog(clickedView));
        rateDialog.setCancelable(true);
        rateDialog.setOnCancelListener(dialog -> onRateDialogCancelled(dialog));
        // A transparent window background leaves only the layout's own background drawn.
        rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Registers the interstitial listener. Only load failures are logged, and closing or opening
     * just call the base class.
     */
    private void setupAdListener() {
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.e("MainActivity", "onAdFailedToLoad: " + loadAdError.getMessage());
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The first loaded ad is skipped; later ones are shown as soon as they load
                if (skipNextAd) {
                    skipNextAd = false;
                } else {
                    // showInterstitialAd starts a new load when no ad is ready, so an ad fetched
                    // that way is shown here as soon as it arrives.
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
    }

    /**
     * Yes on the reload error dialog runs the whole refresh again; that shows the progress bar and
     * does nothing while offline.
     */
    private void onReloadConfirmed(DialogInterface dialog, int which) {
        updateServers();
    }

    /**
     * Type 0 is an endless 2% pulse, 350 ms each way. Type 1 is an endless half-second spin about
     * the icon's centre. Any other type restarts whatever animation the field last held.
     */
    public void startIconAnimation(int type) {
        if (type == 0) {
            // Scales both axes from 1.0 to 1.02 with the pivot at (0.5, 1.0) of the view itself,
            // so the icon grows upward from its bottom edge.
            animation = new ScaleAnimation(1.0f, 1.02f, 1.0f, 1.02f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(350L);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
        } else if (type == 1) {
            animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(500L);
            animation.setRepeatCount(Animation.INFINITE);
        }
        statusIcon.startAnimation(animation);
    }

    /**
     * Opens the app's store page through the market scheme. It falls back to the web URL when no
     * activity handles market links.
     */
    public void openPlayStore() {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException unused) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }


    /**
     * No on the reload error dialog gives up: it stops the tunnel and finishes the activity.
     */
    private void onReloadDeclined(DialogInterface dialog, int which) {
        disconnectVpn();
        dialog.dismiss();
        finish();
    }

    /**
     * Shows a ready interstitial. Otherwise it starts a new load, and the listener shows that ad
     * on arrival once skipNextAd has been spent.
     */
    private void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
            Log.e("MainActivity", "The interstitial wasn't loaded yet. reloaded ad.");
        }
    }

    /**
     * Refills vpnServers in place, since VpnAdapter was built on that same list. A null country
     * empties the list but does not notify the adapter.
     */
    private void loadVpnsForCountry(Country country) {
        vpnServers.clear();
        if (country != null) {
            vpnServers.addAll(database.getServersByCountry(country.getCountryCode()));
            // Setting the adapter again makes the spinner start over on the new list.
            vpnSpinner.setAdapter(vpnAdapter);
            vpnAdapter.notifyDataSetChanged();
            Log.e("loadVPNItems", "loadVPNItems: ok");
        }
    }

    /**
     * Decodes the selected server's Base64 config (default flags), parses it as an OpenVPN config and
     * registers the result with ProfileManager on every call. It returns false if the Base64 or
     * the config is bad. With no server picked, pendingConfig is null, and the
     * NullPointerException is caught by the first handler, which also returns false.
     */
    private boolean prepareVpnProfile() {
        byte[] configBytes;
        try {
            configBytes = Base64.decode(pendingConfig.getConfigData(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        ConfigParser parser = new ConfigParser();
        // The decoded bytes are read with the platform default charset, since no charset is given.
        InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(configBytes));
        try {
            parser.parseConfig(reader);
            // convertProfile turns the parsed options into a VpnProfile; the server's name then
            // replaces the profile name.
            this.vpnProfile = parser.convertProfile();
            this.vpnProfile.mName = pendingConfig.getName();
            ProfileManager.getInstance(this).addProfile(this.vpnProfile);
            return true;
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the default charset, two digits per
     * byte, so 32 characters. An empty string comes back only when MD5 is unavailable.
     */
    public static String md5(String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuilder buf = new StringBuilder();
            for (byte b : digest) {
                // b & 255 turns the signed byte into 0..255. A byte of 0x0A gives "a", which the
                // loop pads to "0a".
                StringBuilder hex = new StringBuilder(Integer.toHexString(b & 255));
                while (hex.length() < 2) {
                    hex.insert(0, "0");
                }
                buf.append(hex);
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.i("TAG", "md5: error" + e.getMessage());
            return "";
        }
    }

    /**
     * Puts the screen back to its idle look when the service reports no process and no tunnel is
     * active. Unlike disconnectVpn it stops nothing, but it clears selectedConfig, so
     * isVpnConnected returns false from then on.
     */
    private void resetVpnUi() {
        Log.e("prepareStopVPN", "prepareStopVPN called");
        this.connected = false;
        MainActivity.selectedConfig = null;
        this.connectLabel.setTextColor(Color.RED);
        this.statusIcon.setImageResource(R.drawable.disconnected);
        this.connectLabel.setText(R.string.connect);
        setControlsEnabled(true);
        this.statusIcon.setAlpha(1.0f);
        stopIconAnimation();
        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds the profile first and starts only if that worked, 500 ms later through a Handler on
     * the calling main thread. A failed build hides progress and shows a toast.
     */
    private void prepareVpn() {
        Log.e("mytag", "prepare vpn");
        if (prepareVpnProfile()) {
            showProgress();
            Log.e("mytag", "loadVpnProfile true");
            new Handler().postDelayed(() -> startVpnAfterDelay(), 500L);
        } else {
            hideProgress();
            Toast.makeText(this, getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
        }
    }

    private ProgressBar progressBar;

    /**
     * Drawer version of the store link. The market intent opens as a separate document in its own
     * task with no history entry, and it has the same web fallback as openPlayStore.
     */
    private void rateApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Replaces the stored servers with every server of every group, each inserted with 0 as second
     * argument, then records the refresh time. An empty list keeps the old rows but still stamps
     * the time, so canUpdateDb waits another hour. After a drawer-requested refresh it sets the
     * reloaded flag, stops the tunnel and recreates the activity; otherwise it reloads the country
     * spinner.
     */
    private void saveServerList(List<ServerGroup> groups) {
        if (groups.size() > 0) {
            database.deleteAllServers();
        }
        for (ServerGroup group : groups) {
            for (VpnServer server : group.getServers()) {
                database.insertServer(server, 0);
            }
        }
        timestampPrefs.putLong("last_db_updated", System.currentTimeMillis());
        if (updateRequested) {
            appHandler.setServerListReloaded(true);
            disconnectVpn();
            recreate();
            return;
        }
        loadCountries();
    }

    /**
     * Handles the OpenVPN status broadcast. While a tunnel from this screen is active, it applies
     * the status extra and then checks the last clean log message. A message starting with
     * Connected shows success, one starting with "Waiting 2 " disconnects, and anything else shows
     * Connecting with the controls locked.
     */
    private void onVpnStatusIntent(Intent intent) {
        if (isVpnConnected()) {
            // The status extra must name a ConnectionStatus constant; valueOf throws for any other
            // value.
            updateVpnStatus(VpnStatus.ConnectionStatus.valueOf(intent.getStringExtra("status")));
            String vpnStatus = VpnStatus.getLastCleanLogMessage(getApplicationContext());
            Log.e("MainActivity", "fuckx " + vpnStatus);
            if (vpnStatus.startsWith("Connected")) {
                // Only the first Connected message after startVpn saves the country code, hides
                // progress and shows the interstitial.
                if (connectRequested) {
                    if (selectedCountry != null) {
                        timestampPrefs.putString("last_country_code", selectedCountry.getCountryCode());
                    }
                    connectRequested = false;
                    if (reconnectEnabled) {
                        startIconAnimation(0);
                    }
                    progressBar.setVisibility(View.GONE);
                    Log.e("MainActivity", "AD LEVEL_CONNECTED: ");
                    showInterstitialAd();
                }
                statusIcon.setAlpha(1.0f);
                Log.e("MainActivity", "setEnabledCnNPNS(false) 2");
                setControlsEnabled(false);
                connectLabel.setTextColor(Color.GREEN);
                // selectedConfig is non-null here because isVpnConnected has just checked it.
                connectLabel.setText(String.format(getString(R.string.connect_to), selectedConfig.getName()));
                statusIcon.setImageResource(R.drawable.connected);
            } else if (vpnStatus.startsWith("Waiting 2 ")) {
                disconnectVpn();
            } else {
                Log.e("MainActivity", "setEnabledCnNPNS(false) 1");
                setControlsEnabled(false);
                statusIcon.setAlpha(0.5f);
                connectLabel.setTextColor(Color.YELLOW);
                connectLabel.setText(R.string.Connecting);
            }
        }
        // This check runs even when no tunnel from this screen is active.
        if (intent.getStringExtra("detailstatus").equals("NOPROCESS")) {
            try {
                // The one-second wait runs on the thread delivering the broadcast, so isVPNActive
                // is checked a second later rather than at once.
                TimeUnit.SECONDS.sleep(1);
                if (!VpnStatus.isVPNActive()) {
                    resetVpnUi();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** The server list is refreshed from the API at most once per hour. */
    private boolean canUpdateDb() {
        long millis = System.currentTimeMillis();
        long value = timestampPrefs.getLong("last_db_updated", 0L);
        // A stored time of 0, the default, means no list was ever saved, so a refresh is due.
        if (value <= 0) {
            return true;
        }
        // Both times are cut to whole minutes before subtracting. A save 59 s into one minute and
        // a check at the start of the minute 60 later give 60, so a refresh can run after 59 min 1
        // s.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.MILLISECONDS.toMinutes(value);
        Log.e("canUpdateDB", "canUpdateDB: " + minutes);
        return minutes >= 60;
    }

    /**
     * Shown when a refresh fails. Yes retries through updateServers, and No stops the tunnel and
     * closes the activity. setCancelable is not called, so back or an outside tap also dismiss it.
     */
    private void showReloadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle(R.string.error);
        builder.setMessage(getString(R.string.reload_vpns));
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> onReloadConfirmed(dialog, which));
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> onReloadDeclined(dialog, which));
        builder.create().show();
    }

    /**
     * LEVEL_CONNECTED is handled 500 ms later by onVpnConnected. Every other status, connecting
     * states included, shows the idle connect look and unlocks the spinners at once.
     * onVpnStatusIntent then applies its log-message check straight after, which can relabel the
     * screen.
     */
    private void updateVpnStatus(VpnStatus.ConnectionStatus status) {
        Log.e("status", "changeServerStatus: " + status);
        switch (status) {
            case LEVEL_CONNECTED:
                new Handler().postDelayed(() -> onVpnConnected(), 500);
                return;
            default:
                this.connected = false;
                this.connectLabel.setTextColor(Color.RED);
                this.statusIcon.setImageResource(R.drawable.disconnected);
                this.connectLabel.setText(R.string.connect);
                setControlsEnabled(true);
                return;
        }
    }

    /**
     * Locks or unlocks server choice. Disabled spinners are also dimmed to half opacity, so
     * changing servers needs a disconnect first.
     */
    private void setControlsEnabled(boolean enabled) {
        this.controlsLayout.setEnabled(enabled);
        this.countrySpinner.setEnabled(enabled);
        this.vpnSpinner.setEnabled(enabled);
        float alpha = enabled ? 1.0f : 0.5f;
        this.countrySpinner.setAlpha(alpha);
        this.vpnSpinner.setAlpha(alpha);
    }

    /**
     * Each country pick stores the country and refills the server spinner for its code.
     */
    private class CountrySpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            Log.e("country_Spinner", "onItemSelected: position: " + position);
            selectedCountry = (Country) adapterView.getItemAtPosition(position);
            loadVpnsForCountry(selectedCountry);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            Log.e("country_Spinner", "onNothingSelected");
        }
    }

    /**
     * Each server pick turns the VpnServer into a ServerConfig held as pendingConfig. Numbers go
     * in as strings, the host name fills two slots, speed also goes in as an int, and the
     * remaining slots get empty strings and zeros. Nothing connects until the status icon is
     * tapped.
     */
    private class VpnSpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            Log.e("spinner_vpns", "onItemSelected: position: " + position);
            selectedVpn = (VpnServer) adapterView.getItemAtPosition(position);
            pendingConfig = new ServerConfig(selectedVpn.getHostName(), selectedVpn.getIp(), selectedVpn.getScore() + "", selectedVpn.getPing() + "", selectedVpn.getSpeed() + "", selectedVpn.getCountryLong(), selectedVpn.getCountryShort(), selectedVpn.getNumVpnSessions() + "", selectedVpn.getUptime() + "", selectedVpn.getTotalUsers() + "", selectedVpn.getTotalTraffic() + "", selectedVpn.getLogType() + "", selectedVpn.getHostName(), "", selectedVpn.getConfigData(), (int) selectedVpn.getSpeed(), "", 0, "", 0.0, 0.0);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            Log.e("spinner_vpns", "onNothingSelected");
        }
    }

    /**
     * Opens a mailto link to the address in the string resources with a fixed subject and body.
     * Any failure, such as having no mail app, ends in a toast.
     */
    private void sendHelpEmail() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + getString(R.string.Help_to_improve_Email)));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Help Center");
            intent.putExtra(Intent.EXTRA_TEXT, "MESSAGE");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Sorry...You don't have any mail app", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Commits the pending server as selectedConfig and marks a connect as requested, then asks for
     * VPN permission. When the system needs consent, its dialog reports back through
     * onActivityResult with request code 70. When it does not, onActivityResult is called directly
     * with RESULT_OK, so both paths launch the same way.
     */
    private void startVpn() {
        Log.e("mytag", "inside vpn");
        selectedConfig = pendingConfig;
        connectRequested = true;

        reconnectEnabled.booleanValue();

        Intent prepareIntent = VpnService.prepare(this);
        if (prepareIntent != null) {
            // Publishes a waiting-for-user state to OpenVPN status listeners while the consent
            // screen is up.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(prepareIntent, 70);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            // VPN permission already granted
            Log.e("MainActivity", "startVpn:  Activity.RESULT_OK");
            // Null data does no harm, because the override only reads the two codes.
            onActivityResult(70, RESULT_OK, null);
        }
    }

    /**
     * Starts a refresh only when online. It shows the progress bar and posts the API call 100 ms
     * later.
     */
    private void updateServers() {
        if (!isOnline()) {
            return;
        }
        Log.e("MainActivity", "Server updating is started");
        showProgress();
        new Handler().postDelayed(this::fetchServersFromApi, 100);
    }

    /**
     * Cancels the last built animation, if one was ever built.
     */
    private void stopIconAnimation() {
        if (animation != null) {
            animation.cancel();
        }
    }

    /**
     * Reloads the country spinner from the database in place, unlocks the controls and hides the
     * progress bar.
     */
    private void loadCountries() {
        countries.clear();
        ArrayList<Country> fetched = database.getCountries();
        if (fetched.size() > 0) {
            countries.addAll(fetched);
        }
        setControlsEnabled(true);
        if (!this.countrySpinner.isEnabled() && isVpnConnected()) {
            disconnectVpn();
        }
        countryAdapter.notifyDataSetChanged();
        hideProgress();
    }

    /**
     * Marks the connected profile as disconnected in ProfileManager and asks the bound service to
     * stop the tunnel when a management interface exists. It then resets the button, icon,
     * spinners and animation, leaving selectedConfig and connected as they are.
     */
    private void disconnectVpn() {
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        // The binding or its management interface may be absent, as when a resume's bind has not
        // completed yet; then only the UI is reset.
        if (vpnService != null && vpnService.getManagement() != null) {
            vpnService.getManagement().stopVPN(false);
        }
        progressBar.setVisibility(View.GONE);
        connectLabel.setTextColor(Color.RED);
        statusIcon.setImageResource(R.drawable.disconnected);
        connectLabel.setText(R.string.connect);
        statusIcon.setAlpha(1.0f);
        setControlsEnabled(true);
        stopIconAnimation();
    }

    /**
     * Hooks the drawer toggle into the drawer layout and sends navigation item taps to
     * onNavigationItemSelected. The two strings are the toggle's open and close accessibility
     * descriptions.
     */
    private void initDrawer() {
        drawerLayout = findViewById(R.id.activity_main);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.ok, R.string.cancel);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(item -> onNavigationItemSelected(item));
    }

    /**
     * Binds the progress bar and status icon and sets the button's first look; connectLabel was
     * already bound in onCreate. With an active tunnel the last clean log message decides:
     * Connected shows the green state, the "Waiting 2 " prefix disconnects, and anything else is
     * shown as the label text.
     */
    private void initViews() {
        progressBar = findViewById(R.id.progressBar1);
        statusIcon = findViewById(R.id.img_stts);
        setTitle(getString(R.string.app_name));
        initDrawer();
        if (isVpnConnected()) {
            String vpnStatus = VpnStatus.getLastCleanLogMessage(getApplicationContext());
            if (vpnStatus != null && vpnStatus.startsWith("Connected")) {
                connectLabel.setTextColor(Color.GREEN);
                statusIcon.setImageResource(R.drawable.connected);
                connectLabel.setText(String.format(getString(R.string.connect_to), selectedConfig.getName()));
                if (reconnectEnabled) {
                    startIconAnimation(0);
                }
            } else if (vpnStatus != null && vpnStatus.startsWith("Waiting 2 ")) {
                disconnectVpn();
            } else {
                connectLabel.setTextColor(Color.RED);
                statusIcon.setImageResource(R.drawable.disconnected);
                connectLabel.setText(vpnStatus);
            }
        } else {
            connectLabel.setTextColor(Color.RED);
            statusIcon.setImageResource(R.drawable.disconnected);
            connectLabel.setText(R.string.connect);
        }
    }

    /**
     * Non-cancelable offline notice. OK recreates the activity if the network is back. Otherwise
     * retry true, used at start-up, finishes the activity, and false, used on a connect tap, just
     * closes the dialog.
     */
    private void showNoInternetDialog(boolean retry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setCancelable(false);
        builder.setTitle(R.string.Connection_error);
        builder.setMessage(R.string.internet_connection);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onNoInternetOk(retry, dialog, which));
        builder.show();
    }

    /**
     * True only when this screen started a tunnel, so selectedConfig is set, and the OpenVPN
     * library reports one active. A tunnel with selectedConfig null counts as not connected.
     */
    private boolean isVpnConnected() {
        if (selectedConfig != null) {
            return VpnStatus.isVPNActive();
        }
        return false;
    }

    private void closeRateDialog(View view) {
        rateDialog.dismiss();
    }

    private void onRateDialogCancelled(DialogInterface dialog) {
        if (rateIcon != null) {
            rateIcon.clearAnimation();
        }
    }

    /**
     * Stores rate_index 420 in the app_data prefs through a new edit-mode PrefsHelper, closes the
     * dialog, stops the icon animation and opens the store page.
     */
    private void onRateClicked(View view) {
        appPrefs = new PrefsHelper(getBaseContext(), "app_data", "edit");
        appPrefs.putInt("rate_index", 420);
        rateDialog.dismiss();
        if (rateIcon != null) {
            rateIcon.clearAnimation();
        }
        openPlayStore();
    }

    /**
     * Delayed handler for LEVEL_CONNECTED. It sets connected, shows the connected state and locks
     * the spinners. connectRequested is cleared by whichever of this and the Connected-message
     * branch runs first, so the one-time work happens once; only the message branch shows the
     * interstitial and saves the country.
     */
    private void onVpnConnected() {
        this.connected = true;
        this.statusIcon.setImageResource(R.drawable.connected);
        if (this.connectRequested) {
            this.connectRequested = false;
            if (this.reconnectEnabled) {
                startIconAnimation(0);
            }
            this.progressBar.setVisibility(View.GONE);
        }
        this.statusIcon.setAlpha(1.0f);
        this.connectLabel.setTextColor(Color.GREEN);
        this.connectLabel.setText(String.format(getString(R.string.connect_to), selectedConfig.getName()));
        Log.e("MainActivity", "setEnabledCnNPNS(false) 5");
        setControlsEnabled(false);
    }

    /**
     * About and FAQ reuse the one info dialog with new HTML text. Help, rate and share start
     * outside activities, and update sets updateRequested so the refresh ends in a recreate. Known
     * items close the drawer; unknown ones return true and leave it open.
     */
    private boolean onNavigationItemSelected(MenuItem menuItem) {
        Spanned fromHtml;
        Intent shareIntent;
        switch (menuItem.getItemId()) {
            case R.id.nav_about:
                fromHtml = HtmlTextFormatter.fromHtml(getString(R.string.Aboutus_page_Text));
                termsTitle.setText(R.string.About);
                termsBody.setText(fromHtml, TextView.BufferType.SPANNABLE);
                termsDialog.show();
                break;
            case R.id.nav_faq:
                fromHtml = HtmlTextFormatter.fromHtml(getString(R.string.Faq_page_Text));
                termsTitle.setText(R.string.FAQ);
                termsBody.setText(fromHtml, TextView.BufferType.SPANNABLE);
                termsDialog.show();
                break;

            case R.id.nav_helpus:
                sendHelpEmail();
                break;
            case R.id.nav_rate:
                rateApp();
                break;
            case R.id.nav_share:
                 shareIntent = new Intent();
                 shareIntent.setAction(Intent.ACTION_SEND);
                 // The shared text is the download string, a second app-name string and the store
                 // web link.
                 shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.download) + " " + getString(R.string.app_name2) + " : https://play.google.com/store/apps/details?id=" + getPackageName());
                 shareIntent.setType("text/plain");
                 startActivity(shareIntent);
                break;
            case R.id.nav_update:
                updateRequested = true;
                updateServers();
                break;
            default:
                return true;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }


    private void closeTermsDialog(View view) {
        termsDialog.dismiss();
    }

    private void onNoInternetOk(boolean retry, DialogInterface dialog, int which) {
        if (isOnline()) {
            recreate();
        } else if (retry) {
            finish();
        }
    }

    /**
     * A confirmed disconnect stops the tunnel, then shows an interstitial or starts loading one.
     */
    private void onDisconnectConfirmed(DialogInterface dialog, int which) {
        disconnectVpn();
        showInterstitialAd();
    }

    /**
     * Receives local connectionState broadcasts and shows duration and byte counters. Missing
     * extras become 00:00:00, "0" and a single space. lastPacketReceive is passed on, but
     * updateTimeInfo does not show it.
     */
    private BroadcastReceiver statusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String duration = intent.getStringExtra("duration");
                String lastPacketReceive = intent.getStringExtra("lastPacketReceive");
                String byteIn = intent.getStringExtra("byteIn");
                String byteOut = intent.getStringExtra("byteOut");

                if (duration == null) duration = "00:00:00";
                if (lastPacketReceive == null) lastPacketReceive = "0";
                if (byteIn == null) byteIn = " ";
                if (byteOut == null) byteOut = " ";
                updateTimeInfo(duration, lastPacketReceive, byteIn, byteOut);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Keeps the static vpnService in step with the OpenVPNService binding that onResume makes and
     * onPause drops.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            vpnService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            vpnService = null;
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 70) {
            Log.e("onActivityResult", "onActivityResult: 20 " + vpnProfile.getUUIDString());
            VPNLaunchHelper.startOpenVpn(this.vpnProfile, getBaseContext());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_2);
        // The interstitial loaded just below is therefore not shown on arrival.
        this.skipNextAd = true;
        this.networkChecker = new NetworkChecker();
        FirebaseAnalytics.getInstance(this);
        database = new ServerDatabase(this);
        timestampPrefs = new TimestampPrefs(this);
        appHandler = (AppHandler) getApplicationContext();
        MobileAds.initialize(this, initializationStatus -> {
        });
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_ad));
        this.interstitialAd.loadAd(new AdRequest.Builder().build());
        setupAdListener();
        getSharedPreferences("BEST FREE VPN 2021", MODE_PRIVATE);
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        this.loadingDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.loadingDialog.setContentView(R.layout.loading_window);
        this.loadingDialog.setCancelable(false);
        MainActivity.md5(androidId).toUpperCase();
        this.controlsLayout = findViewById(R.id.linearLayout_cn_vpn);
        this.countrySpinner = findViewById(R.id.spinner_countreis);
        this.vpnSpinner = findViewById(R.id.spinner_vpns);
        ImageView rateUs = findViewById(R.id.rate_us_tv);
        ImageView shareUs = findViewById(R.id.share_us_tv);
        this.timeInfoView = findViewById(R.id.time_info_tv);
        this.byteInView = findViewById(R.id.byte_in_tv);
        this.byteOutView = findViewById(R.id.byte_out_tv);
        this.connectLabel = findViewById(R.id.play);
        this.countries = new ArrayList<>();
        this.vpnServers = new ArrayList<>();
        this.countryAdapter = new CountryAdapter(this, this.countries);
        this.vpnAdapter = new VpnAdapter(this, this.vpnServers);
        this.countrySpinner.setAdapter(this.countryAdapter);
        this.vpnSpinner.setAdapter(this.vpnAdapter);
        this.countrySpinner.setOnItemSelectedListener(new CountrySpinnerListener());
        this.vpnSpinner.setOnItemSelectedListener(new VpnSpinnerListener());
        this.reconnectEnabled = true;
        initViews();
        // A due refresh shows the loading dialog, unless this start follows a requested reload,
        // whose flag is consumed here. fetchServersFromApi dismisses the dialog when the call
        // ends.
        if (canUpdateDb()) {
            if (!this.appHandler.isServerListReloaded()) {
                loadingDialog.show();
            } else {
                this.appHandler.setServerListReloaded(false);
            }
            updateServers();
        } else {
            // Within the hour, a normal start shows the loading dialog for 5 s while the stored
            // list loads. After a requested reload the dialog is skipped and the flag cleared.
            if (!this.appHandler.isServerListReloaded()) {
                this.appHandler.setServerListReloaded(false);
                loadingDialog.show();
                new Handler().postDelayed(this::dismissLoading, 5000);
            } else {
                this.appHandler.setServerListReloaded(false);
            }
            loadCountries();
        }
        shareUs.setOnClickListener(clickedView -> openDrawer(clickedView));
        initRateDialog();
        showTermsDialog();
        rateUs.setOnClickListener(clickedView -> showRateDialog(clickedView));
        statusIcon.setOnClickListener(clickedView -> onConnectClick(clickedView));
        vpnStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onVpnStatusIntent(intent);
            }
        };
        // Global receiver for the OpenVPN status action. The connectionState receiver below uses
        // the app-local LocalBroadcastManager instead.
        registerReceiver(vpnStatusReceiver, new IntentFilter("de.blinkt.openvpn.VPN_STATUS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(statusBroadcastReceiver, new IntentFilter("connectionState"));

        this.appPrefs = new PrefsHelper(getBaseContext(), "app_data", "read");
        // open_count is read through a read-mode helper and written back plus one through a new
        // edit-mode helper.
        int open_count = this.appPrefs.getInt("open_count");
        this.appPrefs.getInt("rate_index");
        this.appPrefs = new PrefsHelper(getBaseContext(), "app_data", "edit");
        this.appPrefs.putInt("open_count", open_count + 1);
        new StartupTasks(this).run();
        // Offline at start: the dialog's OK recreates the activity if the network is back and
        // otherwise finishes it.
        if (!isOnline()) {
            showNoInternetDialog(true);
        }
    }

    /**
     * Both receivers registered in onCreate are unregistered here. The database is closed, and a
     * later onCreate opens a new one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
        unregisterReceiver(vpnStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusBroadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdLifecycleHelper.pause();
        if (this.boundService) {
            this.boundService = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // bindService reports whether the bind started, and onPause unbinds only then.
        this.boundService = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (this.isVpnConnected()) {
            this.connected = true;
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!this.isVpnConnected()) {
                selectedConfig = null;
                this.connected = false;
            }
        } else {
            this.connected = false;
        }
        if (this.connected) {
            this.connectLabel.setTextColor(Color.GREEN);
            this.statusIcon.setImageResource(R.drawable.connected);
            this.connectLabel.setText(String.format(getString(R.string.connect_to), selectedConfig.getName()));
            Log.e("MainActivity", "setEnabledCnNPNS(false) 4");
            setControlsEnabled(false);
        } else {
            this.connectLabel.setTextColor(Color.RED);
            this.statusIcon.setImageResource(R.drawable.disconnected);
            this.connectLabel.setText(R.string.connect);
            Log.e("MainActivity", "setEnabledCnNPNS(true) 3");
            this.countries.size();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Closes the loading dialog only when it is showing, so the 5 s timer and the API callbacks
     * can both call it.
     */
    void dismissLoading() {
        if (this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * Delegates the connectivity check to NetworkChecker with this activity as context.
     */
    public boolean isOnline() {
        return networkChecker.isConnected(this);
    }


    /**
     * Writes the counters and elapsed time straight to their views and turns the time text yellow.
     */
    public void updateTimeInfo(String duration, String lastPacketReceive, String byteIn, String byteOut) {
        this.byteInView.setText(byteIn);
        this.byteOutView.setText(byteOut);
        this.timeInfoView.setText(duration);
        timeInfoView.setTextColor(getResources().getColor(R.color.color_yellow));
    }


    Spinner countrySpinner;
    Spinner vpnSpinner;


    /**
     * Fetches the server groups asynchronously. A successful response saves the list and closes
     * the loading dialog. An HTTP error or a network failure hides progress, closes the loading
     * dialog and offers a retry through showReloadError.
     */
    public void fetchServersFromApi() {

        ServerApiClient.getService().getServerGroups().enqueue(new Callback<List<ServerGroup>>() {
            @Override
            public void onResponse(Call<List<ServerGroup>> call, Response<List<ServerGroup>> response) {
                if (response.isSuccessful()) {
                    Log.e("MainActivity", "onResponse: " + response.body().size());
                    saveServerList(response.body());
                    dismissLoading();
                } else {
                    Log.e("loadAllVPNS", "error 1: ");
                    hideProgress();
                    dismissLoading();
                    showReloadError();
                }
            }

            @Override
            public void onFailure(Call<List<ServerGroup>> call, Throwable th) {
                Log.e("MainActivity", "onResponse: " + th.getMessage());
                hideProgress();
                dismissLoading();
                showReloadError();
            }
        });

    }

    /**
     * Shows an indeterminate spinner while a refresh or connect is under way.
     */
    void showProgress() {
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the progress bar and turns indeterminate mode off.
     */
    void hideProgress() {
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds the full-screen info dialog without showing it. The About and FAQ drawer items fill
     * its title and body and show it, and its banner ad starts loading now.
     */
    public void showTermsDialog() {
        this.termsDialog = new Dialog(this, R.style.AppTheme);
        this.termsDialog.setContentView(R.layout.layout_termscondition);
        this.termsTitle = this.termsDialog.findViewById(R.id.title_tv);
        this.termsBody = this.termsDialog.findViewById(R.id.des_tv);
        ((AdView) this.termsDialog.findViewById(R.id.admob_adview_banner)).loadAd(new AdRequest.Builder().build());
        this.termsDialog.findViewById(R.id.iv_close_sub).setOnClickListener(clickedView -> closeTermsDialog(clickedView));
    }
}
