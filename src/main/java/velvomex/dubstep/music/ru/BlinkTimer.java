package velvomex.dubstep.music.ru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the stations blink
 * the time of a paused track with it.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, again from the beginning if it already runs. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
