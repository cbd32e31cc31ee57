/*
 * Holds an activity and an intent, and starts that intent from that activity only when run, so the
 * start can be passed on as a deferred action.
 */
package com.mivorio.dev459376.app768917;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run, e.g. after an ad. */
public final class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
