/*
 * Collapses any number of poke calls, from any thread, into at most one run of the action per
 * interval on the main looper. A poke posts one delayed run unless one is already pending, and the
 * run clears that flag and stamps its time before calling the action, so a poke during the action
 * queues the next run.
 */
package com.vallenex.android.utils.async;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.vallenex.android.utils.ItvLog;

import java.util.concurrent.TimeUnit;

/**
 * Runs an action (on the main thread) at most once per interval however often it is poked: a poke
 * in the quiet time runs it once when that time ends.
 */
public class Throttler {
    private final String name;
    private final Runnable action;
    private final long intervalMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Half of the minimum, so adding the interval cannot overflow and the first poke waits 0.
     */
    private long lastRun = Long.MIN_VALUE / 2;
    private boolean scheduled;

    public Throttler(String name, Runnable action, long interval, TimeUnit unit) {
        this.name = name;
        this.action = action;
        this.intervalMillis = unit.toMillis(interval);
    }

    public synchronized void poke() {
        if (scheduled) {
            return;
        }
        scheduled = true;
        // Example: last run at 1000, interval 500, poke at 1200 waits 300; a poke at 1600 waits 0.
        long wait = Math.max(0, lastRun + intervalMillis - SystemClock.uptimeMillis());
        handler.postDelayed(this::run, wait);
    }

    private void run() {
        synchronized (this) {
            scheduled = false;
            lastRun = SystemClock.uptimeMillis();
        }
        ItvLog.d("Throttler", name);
        action.run();
    }
}
