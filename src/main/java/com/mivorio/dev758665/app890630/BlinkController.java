/*
 * Calls a Runnable every 500 ms on the main thread while running. tick posts itself again after
 * each call, and stop removes the pending tick, so no further call runs.
 */
package com.mivorio.dev758665.app890630;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread at a fixed interval between start() and stop(), e.g. to blink
 * the time while playback is paused. Starting it again while it runs changes nothing.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            // The next tick is posted after the Runnable returns, so the period is the interval
            // plus its run time.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first call comes one interval after start, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
