package com.prilezo.arabic.audio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval milliseconds on the main thread while running is set. The owner posts
 * task to start the blinking and removes it to stop.
 */
public class BlinkTimer {

    long interval = 500;
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;

    public BlinkTimer(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
