package com.bellarix.dangdutevie;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed interval from start() until stop(). The screens
 * use it to blink the current time while playback is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking at once; a second start restarts the interval rather than adding a timer. */
    public void start() {
        handler.removeCallbacks(repeater);
        handler.post(repeater);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
