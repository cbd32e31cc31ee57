package com.mivorio.dev459376.app768917;

/** When InterstitialHelperBase runs the action waiting for an ad (the value of getAdState()). */
final class ActionTiming {
    /** Before the ad is shown. */
    static final int BEFORE_SHOW = 0;
    /** Right after the ad is shown. */
    static final int AFTER_SHOW = 1;
    /** When the helper's onPause hook runs (the ad is closed). */
    static final int ON_PAUSE = 2;
    /** When the helper's onPause or onStop hook runs (the ad is closed, failed, or its screen stopped). */
    static final int ON_PAUSE_OR_STOP = 3;
}
