package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's ad request (no ad network is reachable here). */
public final class AdRequest {
    /** Error code of a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
