package com.mivorio.dev459376.app768917;

/** Whether an action is waiting for its interstitial. */
final class InterstitialState {
    /** Set by AdLoader.runAfterAd before it hands an action to the interstitial. */
    static boolean pending;

    /** Called by InterstitialHelperBase after each step that releases the waiting action. */
    static void update() {
        pending = false;
    }
}
