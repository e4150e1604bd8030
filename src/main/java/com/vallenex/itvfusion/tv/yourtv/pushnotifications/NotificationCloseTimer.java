/*
 * Runs one auto-close action on the main thread after the configured number of seconds. Starting
 * or cancelling first clears every pending post on this instance's handler, so at most one close
 * is waiting.
 */
package com.vallenex.itvfusion.tv.yourtv.pushnotifications;

import android.os.Handler;
import android.os.Looper;

/**
 *
 * Helper class to manage timer for closing notification window.
 *
 */

public class NotificationCloseTimer {
    private Handler closeNotificationHandler = new Handler(Looper.getMainLooper());

    public void startDelayedClose(Runnable autoCloseRunnable) {
        cancelDelayedClose();
        // Seconds become milliseconds, so 10 gives a 10000 ms delay.
        closeNotificationHandler.postDelayed(autoCloseRunnable, NotificationConfig.AUTO_CLOSE_NOTIFICATION_TIME_SECONDS * 1000);
    }

    public void cancelDelayedClose() {
        closeNotificationHandler.removeCallbacksAndMessages(null);
    }
}
