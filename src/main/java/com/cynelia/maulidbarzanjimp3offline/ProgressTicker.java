package com.cynelia.maulidbarzanjimp3offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every intervalMillis on the main thread while running is set. The owner posts
 * task to start and removes it to stop.
 */
final class ProgressTicker {

    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    final Runnable task;

    ProgressTicker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
