package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's ad listener: the ad's events, each doing nothing by default. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
