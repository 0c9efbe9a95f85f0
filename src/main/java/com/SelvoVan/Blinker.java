package com.SelvoVan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running is set. The owner starts it by
 * posting blinkRunnable with the interval and setting running; stop() ends the chain.
 */
public class Blinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable blinkRunnable;
    long interval = 500;

    public Blinker(final Runnable action) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(blinkRunnable);
    }
}
