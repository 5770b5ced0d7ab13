package com.daltalix.bestcoverjfla;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until reset(). The screen uses it to blink the
 * elapsed time while playback is paused.
 */
final class BlinkController {

    private static final long INTERVAL_MILLIS = 500L;

    // The main looper, because the task changes views.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Re-posted after each run, so the task runs at 0, 500, 1000 ms and so on; the first
            // run follows start at once.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable task) {
        this.task = task;
    }

    /**
     * Starts blinking. Calling it while already running restarts the cycle instead of adding a
     * second one.
     */
    void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void reset() {
        // Called on the main thread, it cannot overlap a running tick, so nothing re-posts after
        // it.
        handler.removeCallbacks(tick);
    }
}
