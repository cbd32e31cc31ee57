package com.mivorio.dev459376.app768917;

import android.os.Handler;
import android.os.Looper;

/** Runs an action on the main thread at a fixed beat while started, e.g. to blink a view. */
public class BlinkTimer {
    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        public void run() {
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLISECS);
            }
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
