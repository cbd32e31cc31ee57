package com.mivorio.dev459376.app768917;

/** The action timing of each interstitial network. */
final class AdStates {
    /** AdMobInterstitial calls onPause when its ad closes and onStop when it fails to load. */
    static final int ADMOB = ActionTiming.ON_PAUSE_OR_STOP;
}
