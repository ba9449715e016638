// Stand-in for the Google Mobile Ads SDK (see MobileAds): the ad events, none of which does
// anything unless overridden. onAdOpened() is called when an ad shows, onAdClosed() when it closes.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}
