/*
 * A running flag and one self-reposting runnable on a main-thread handler form the timer; stop
 * clears the flag and removes the queued tick, and the flag also halts a tick that is already
 * running.
 */
package rene.descartes.quotes.dubapps;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between {@link #start()} and
 * {@link #stop()}; the screens use it to blink the current-time text while paused. The first run
 * comes one interval after start.
 */
public final class BlinkTimer {

    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    public void start() {
        // Calling start again while running does nothing, so only one tick chain ever runs.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
