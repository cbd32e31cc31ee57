package com.mivorio.dev459376.app768917;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** A banner ad provider; AdLoader asks the enabled ones in order of priority, highest first. */
public abstract class BannerAdBase {
    protected abstract int getPriority();

    protected abstract boolean isEnabled();

    /** Whether to show a banner in the activity, in place of the loading view. */
    protected abstract boolean shouldShow(Activity activity, View loadingView);

    /** Shows a banner in the container at that child index; false when none was shown. */
    public abstract boolean show(Activity activity, ViewGroup container, int index);
}
