package com.mivorio.dev459376.app768917;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Banners in the screens' ad layouts, and interstitials before actions. */
public final class AdLoader {
    private static final List<BannerAdBase> banners = new ArrayList<BannerAdBase>(Arrays.asList(
            new NoOpBannerAdL(), new NoOpBannerAdM(), new NoOpBannerAdN(), new NoOpBannerAdO()));
    private static final InterstitialHelperBase interstitial = new AdMobInterstitial(AdConfig.INTERSTITIAL_UNIT_ID);

    static {
        Collections.sort(banners, new Comparator<BannerAdBase>() {
            @Override
            public int compare(BannerAdBase a, BannerAdBase b) {
                return b.getPriority() - a.getPriority();
            }
        });
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        loadBanner(activity, adLayout, AdConfig.AdPosition.DEFAULT);
    }

    /** Shows the banner of the first enabled provider that shows one; the layout stays empty if none does. */
    public static void loadBanner(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position) {
        int index = position == AdConfig.AdPosition.BOTTOM ? -1 : 0;
        for (BannerAdBase banner : banners) {
            if (banner.isEnabled() && banner.shouldShow(activity, adLayout) && banner.show(activity, adLayout, index)) {
                AnalyticsTracker.trackBannerAd();
                return;
            }
        }
    }

    /**
     * Shows the interstitial if one is loaded and runs the action when it is done; with no ad loaded the action
     * runs at once and an ad is requested for the next time.
     */
    public static void runAfterAd(Activity activity, Runnable action) {
        InterstitialState.pending = true;
        if (!interstitial.show(activity, action))
            interstitial.isReadyFor(activity);
    }

    /** Called when a screen restarts, so no ad covers it: runs an action still waiting for its ad. */
    public static void checkPending() {
        if (InterstitialState.pending)
            interstitial.onPause();
    }

    /** Called when a screen stops: an action waiting for its ad runs now. */
    public static void onActivityStop(Activity activity) {
        interstitial.onStop();
    }
}
