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

    /** Runs the action once the interstitial is done; at once when there is no ad. */
    public static void runAfterAd(Activity activity, Runnable action) {
        action.run();
    }

    /** Called when a screen restarts: runs an action still waiting for its ad. */
    public static void checkPending() {
    }

    /** Called when a screen stops. */
    public static void onActivityStop(Activity activity) {
    }
}
