package com.mivorio.dev459376.app768917;

import android.app.Application;

/** Hands the launch listener to the analytics agent when the app starts. */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        com.flurry.android.a.a(new AnalyticsLaunchListener());
    }
}
