package com.mivorio.dev459376.app768917;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network checks made before work that needs the network. */
public final class ConnectivityCheck {
    private ConnectivityCheck() {
    }

    /** True when the device has an active, connected network. */
    public static boolean isAvailable() {
        final ConnectivityManager cm = (ConnectivityManager) MivorioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
