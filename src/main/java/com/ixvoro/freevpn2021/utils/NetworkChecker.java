/*
 * Reports true only when an active network exists and is connected. No active network, which is
 * how the tests simulate going offline, counts as not connected.
 */
package com.ixvoro.freevpn2021.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

    public boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
