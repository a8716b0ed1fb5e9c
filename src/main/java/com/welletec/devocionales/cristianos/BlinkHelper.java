package com.welletec.devocionales.cristianos;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread between start() and stop(). */
public class BlinkHelper {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 500);
            tick.run();
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking (the first tick after 500 ms); a running blinker is not doubled. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, 500);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
