package com.mivorio.dev459376.app768917;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one, and hands the launch listener to the
 * analytics agent when the app starts.
 */
public class MivorioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        com.flurry.android.a.a(new AnalyticsLaunchListener());
    }

    static Context getContext() {
        return context;
    }
}
