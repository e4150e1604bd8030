/*
 * A main-thread Handler drives two phases with posted runnables. inactivityRunnable waits
 * inactivityTimeMs; then startCountDown either reposts it when nothing is playing or starts
 * posting tickRunnable once a second. isCountingDown is the shared flag. It is set when the
 * countdown shows and cleared when the countdown is cancelled, finishes or loses its delegate.
 * Only a cancel that finds the flag set tells the delegate to hide.
 */
package com.vallenex.itvfusion.tv.yourtv.inactivity;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Stops a stream nobody watches: after the inactivity time a countdown of the message duration
 * starts, and when it ends without user activity the delegate stops playback. Any activity
 * (startInactivityTimer) cancels the countdown and starts the wait again.
 */
public class StreamSaver {

    private static final long TICK_MS = 1000;

    /**
     * The delegate is held weakly so the saver does not keep it alive. Each callback reads it
     * again and handles it being gone.
     */
    private WeakReference<StreamSaverDelegate> delegateWR = new WeakReference<>(null);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long inactivityTimeMs;
    private final long messageDurationMs;
    private long remainingMs;
    private boolean isCountingDown;

    private final Runnable inactivityRunnable = this::startCountDown;
    private final Runnable tickRunnable = this::tick;

    public StreamSaver(long inactivityTimeMs, long messageDurationMs) {
        this.inactivityTimeMs = inactivityTimeMs;
        this.messageDurationMs = messageDurationMs;
    }

    public void setDelegate(StreamSaverDelegate delegate) {
        delegateWR = new WeakReference<>(delegate);
    }

    /** Starts or restarts the wait for inactivity, cancelling a running countdown. */
    public void startInactivityTimer() {
        // Both pending runnables are removed first, so repeated calls never stack two waits or two
        // countdowns.
        stopInactivityTimer();
        handler.postDelayed(inactivityRunnable, inactivityTimeMs);
    }

    public void stopInactivityTimer() {
        handler.removeCallbacks(inactivityRunnable);
        handler.removeCallbacks(tickRunnable);
        if (isCountingDown) {
            isCountingDown = false;
            StreamSaverDelegate delegate = delegateWR.get();
            if (delegate != null) {
                delegate.onHideCountDown();
            }
        }
    }

    public boolean isDisplaying() {
        return isCountingDown;
    }

    private void startCountDown() {
        StreamSaverDelegate delegate = delegateWR.get();
        if (delegate == null || !delegate.isStreamPlaying()) {
            // Nothing to save now: look again after another inactivity period.
            handler.postDelayed(inactivityRunnable, inactivityTimeMs);
            return;
        }
        isCountingDown = true;
        remainingMs = messageDurationMs;
        // Example: a 10000 ms duration shows 10, then ticks show 9 down to 1. The tick that
        // reaches 0 hides the message and stops the stream, ten seconds after it appeared.
        delegate.onShowCountDown(seconds(remainingMs));
        handler.postDelayed(tickRunnable, TICK_MS);
    }

    private void tick() {
        StreamSaverDelegate delegate = delegateWR.get();
        remainingMs -= TICK_MS;
        // With the delegate gone, the countdown ends quietly: there is no hide callback and no
        // further tick.
        if (delegate == null) {
            isCountingDown = false;
            return;
        }
        if (remainingMs > 0) {
            delegate.onCountDownTick(seconds(remainingMs));
            handler.postDelayed(tickRunnable, TICK_MS);
        } else {
            isCountingDown = false;
            delegate.onHideCountDown();
            delegate.onStopStream();
        }
    }

    /**
     * Rounds up to whole seconds: 1500 ms gives 2, 1000 ms gives 1 and 0 gives 0.
     */
    private static int seconds(long ms) {
        return (int) ((ms + TICK_MS - 1) / TICK_MS);
    }

    public interface StreamSaverDelegate {
        boolean isStreamPlaying();

        void onShowCountDown(int seconds);

        void onCountDownTick(int secondsLeft);

        void onHideCountDown();

        void onStopStream();
    }
}
