/*
 * Wraps the task in one Runnable at construction, so start posts and stop removes the very same
 * object.
 */
package com.bribero.microphonemicannouncer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once on the main thread after a delay, unless stopped first.
 */
public class COM_BRIBERO_TimerUtil {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long delayMs;
    private final Runnable runnable;

    public COM_BRIBERO_TimerUtil(long delayMs, final Task task) {
        this.delayMs = delayMs;
        // Built once so stop can match it. Calling start twice queues two runs, and one stop
        // removes both.
        this.runnable = task::run;
    }

    public void start() {
        handler.postDelayed(runnable, delayMs);
    }

    public void stop() {
        handler.removeCallbacks(runnable);
    }

    public interface Task {
        void run();
    }
}
