/*
 * Measures elapsed milliseconds with SystemClock.elapsedRealtime and guards one start/stop cycle
 * with the running flag. Starting a running stopwatch or stopping an idle one throws
 * IllegalStateException. A stopped stopwatch may be started again, which resets its start time.
 */
package com.vallenex.android.utils.debug;

import android.os.SystemClock;

import com.vallenex.android.utils.ItvLog;

/**
 * Simple helper class to debug and measure method execution time.
 *
 */
public final class Stopwatch {
    private String tag;

    private boolean running;
    private long startTime;
    private long stopTime;

    public Stopwatch(String tag) {
        this.tag = tag;
        running = false;
        startTime = 0L;
        stopTime = 0L;
    }

    public static Stopwatch start(String tag) {
        Stopwatch stopwatch = new Stopwatch(tag);
        stopwatch.start();
        return stopwatch;
    }

    public String getTag() {
        return tag;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (running) {
            throw new IllegalStateException("Trying to start an already running Stopwatch: " + tag);
        }
        startTime = SystemClock.elapsedRealtime();
        running = true;
        ItvLog.d(tag, "Stopwatch started.");
    }

    public long stop() {
        if (!running) {
            throw new IllegalStateException("Trying to stop non-running Stopwatch: " + tag);
        }
        stopTime = SystemClock.elapsedRealtime();
        running = false;

        long elapsedTime = getElapsedTime();

        return elapsedTime;
    }

    public long getElapsedTime() {
        // While running it reads the live clock; once stopped, the saved stop time. For example,
        // started at 1000 and stopped at 1250 gives 250; if never started, both times are 0, so 0.
        long _stopTime = running ? SystemClock.elapsedRealtime() : stopTime;
        return _stopTime - startTime;
    }
}
