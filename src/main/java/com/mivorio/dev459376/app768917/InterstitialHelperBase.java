/*
 * Base for interstitial ads. Subclasses supply the ad state, loading and display, and this class
 * decides when a caller's action runs relative to the ad. show stores the action and runs it
 * before or after showAd, or leaves it for onPause or onStop, depending on which ActionTiming
 * value getAdState returns. A failed show runs it at once. InterstitialState.update follows each
 * run. A single static receiver, shared by all helpers, listens for playback STATE_CHANGED
 * broadcasts and captures the current audio item from the first Paused broadcast after
 * awaitingItem is set.
 */
package com.mivorio.dev459376.app768917;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    boolean enabled = true;
    static boolean audioServiceFound;
    /**
     * Filled by AudioServiceReceiver from the Paused broadcast's CURRENT_ITEM extra.
     */
    static AudioItem pausedAudioItem;
    /**
     * Must be set before a Paused broadcast is received; the receiver clears it once it has
     * captured an item.
     */
    static boolean awaitingItem;
    /**
     * Cleared after it runs, so whichever of show, onPause or onStop fires first runs it once, and
     * later calls find nothing.
     */
    private Runnable pendingAction;
    static Context appContext;
    private static AudioServiceReceiver stateReceiver;

    /**
     * Registers at most one receiver; repeated calls do nothing while one is registered.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app768917.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException iae) {
                new StringBuilder().append("IllegalArgumentException calling unRegisterReceiver: ").append(iae.getMessage());
                iae.printStackTrace();
            }
            // Cleared even if unregistering threw, so a later registerStateReceiver creates a new
            // receiver.
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getAdState();

    protected abstract boolean isReadyFor(Activity activity);

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        // With BEFORE_SHOW the action runs and is cleared here, so the check after showAd finds
        // nothing left to run.
        if (getAdState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            InterstitialState.update();
        }
        final boolean result = showAd(activity);
        // When showAd returns false, the action runs now whatever the timing, so it is not left
        // pending for an ad that never appeared.
        if (!result || (getAdState() == ActionTiming.AFTER_SHOW)) {
            runPendingAction();
            InterstitialState.update();
        }
        return result;
    }

    protected abstract boolean showAd(Activity activity);

    protected final void onPause() {
        // ON_PAUSE_OR_STOP runs the action on onPause or onStop, whichever comes first.
        // InterstitialState.update is called either way.
        if (getAdState() == ActionTiming.ON_PAUSE || getAdState() == ActionTiming.ON_PAUSE_OR_STOP) {
            runPendingAction();
        }
        InterstitialState.update();
    }

    protected final void onStop() {
        if (getAdState() == ActionTiming.ON_PAUSE_OR_STOP) {
            runPendingAction();
        }
        InterstitialState.update();
    }

    protected void onDismissed() {
    }

    protected abstract void load();

    protected abstract boolean isLoaded();

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null)
                return;
            final String action = intent.getAction();
            if ("com.mivorio.dev459376.app768917.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev459376.app768917.extra.STATE");
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingItem is set fills
                        // pausedAudioItem.
                        if (awaitingItem) {
                            pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev459376.app768917.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        // Nothing to do.
                        break;
                }
            }
        }
    }
}
