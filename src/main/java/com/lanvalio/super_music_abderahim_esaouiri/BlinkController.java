/*
 * Reposts itself on a main-looper Handler: start() posts the first run, each run() calls the tick
 * and schedules the next one, and stop() clears the flag and removes the pending post.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped; the screens blink the paused
 * time with it. Starting it again while it runs changes nothing.
 */
final class BlinkController implements Runnable {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Set by start() and cleared by stop(); it keeps a second start() from posting a second,
     * parallel chain of runs.
     */
    private boolean running;

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            handler.post(this);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
