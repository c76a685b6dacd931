/*
 * Repeats a Runnable on the main thread: start() posts a loop that runs the tick and re-posts
 * itself every 500 ms, and stop() removes the pending post, which ends the chain.
 */
package syvito.somaligabay;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed interval, e.g. to blink the time of a paused track.
 * start() may be called again while running: pending ticks are removed before the next is posted.
 */
public class Blinker {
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

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Without this removal a second start() would queue a second loop, and the tick would then
        // run twice per interval.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
