// Stand-in for the Google Mobile Ads SDK (see MobileAds): the ad events, none of which does
// anything unless overridden. T() is called when an ad shows, A() when it closes.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void A() {
    }

    public void T() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}
