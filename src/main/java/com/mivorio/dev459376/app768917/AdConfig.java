package com.mivorio.dev459376.app768917;

/** Ad settings. */
public final class AdConfig {
    /** Where a banner goes in its layout: BOTTOM after the layout's views, the others first. */
    public enum AdPosition {
        BOTTOM, DEFAULT, CONTENT
    }

    /** The AdMob interstitial unit (a build placeholder, as AdMobInterstitial knows it). */
    static final String INTERSTITIAL_UNIT_ID = "${mivorio.ads.interstitial.mivorio.admob.pool.id}";
}
