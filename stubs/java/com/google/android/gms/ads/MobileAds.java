// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): no ads are fetched or
// shown. Loads finish on the main thread as soon as it runs, like a real load that succeeds.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {

    private static final Handler LOADS = new Handler(Looper.getMainLooper());

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus status);
    }

    public static class InitializationStatus {
    }

    /**
     * Here it only posts the callback, while the real SDK first initializes itself and its
     * mediation adapters.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        LOADS.post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    static void load(Runnable loaded) {
        LOADS.post(loaded);
    }

    /** Drops the loads not finished yet; the ads they were for stay unloaded. */
    public static void cancelPendingLoads() {
        LOADS.removeCallbacksAndMessages(null);
    }
}
