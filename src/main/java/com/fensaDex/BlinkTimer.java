/*
 * Calls the given Runnable on the main looper every 500 ms: the loop runs tick, then posts itself
 * again until stop() removes it.
 */
package com.fensaDex;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };
    private boolean running;

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // The running flag keeps a second start() from posting a second loop, which would double
        // the tick rate.
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
