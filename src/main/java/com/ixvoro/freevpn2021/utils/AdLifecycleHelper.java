/*
 * pause passes straight to MobileAds.cancelPendingLoads, for the activity to call when it pauses.
 */
package com.ixvoro.freevpn2021.utils;

import com.google.android.gms.ads.MobileAds;

/**
 * Ad work tied to the activity's life: while it is paused, ads still loading are dropped.
 */
public class AdLifecycleHelper {

    public static void pause() {
        MobileAds.cancelPendingLoads();
    }
}
