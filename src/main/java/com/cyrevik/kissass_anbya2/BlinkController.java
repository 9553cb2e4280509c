/*
 * Repeats a task on the main looper: start() schedules a Runnable that posts itself again, and
 * stop() removes it, so at most one tick is ever pending.
 */
package com.cyrevik.kissass_anbya2;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start() and stop(). */
public class BlinkController {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable task) {
        // The tick runs the task and then posts itself again. The half second therefore counts
        // from the end of each run, and the first run comes one period after start(), not at once.
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    /** Starts the ticks; a second start while running restarts the period rather than adding ticks. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
