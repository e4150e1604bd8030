/*
 * Times the showing, hiding and unlocking of the prompt on a Handler and reports each step to a
 * PromptActionListener. start posts a show and then a hide, with the hide placed the hide interval
 * after the show. lock cancels those posts and schedules an unlock, and start does nothing while
 * locked. stop cancels everything and clears the lock.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.os.Handler;

public class ApplicationPromptVisibilityHandler {
    private static final String TAG = "ApplicationPromptVisibilityHandler";
    private Handler mHandler;
    private Runnable mUnlockRunnable;
    private Runnable mShowRunnable;
    private Runnable mHideRunnable;
    private PromptActionListener mListener;
    boolean mIsLocked = false;
    /**
     * All three delays are in seconds; the first show delay is used once and then zeroed.
     */
    long mFirstShowDelay;
    long mTimeToShowAfter;
    long mTimeToHideAfter;

    public ApplicationPromptVisibilityHandler(int firstShowDelay, int showAfter, int hideAfter) {
        this.mFirstShowDelay = firstShowDelay;
        this.mTimeToShowAfter = showAfter;
        this.mTimeToHideAfter = hideAfter;
        // new Handler() binds to the Looper of the constructing thread, so the runnables run
        // there; the listener must be set before any of them fires.
        this.mHandler = new Handler();
        this.mShowRunnable = () -> this.mListener.onPromptShow(true);
        this.mHideRunnable = () -> this.mListener.onPromptHide(true);
        this.mUnlockRunnable = () -> {
            // Acts only while still locked, so an unlock that fires after the lock was cleared
            // does not notify the listener.
            if (this.isLocked()) {
                this.mIsLocked = false;
                this.mListener.onPromptUnlock();
            }
        };
    }

    public void setPromptActionListener(PromptActionListener promptListener) {
        if (promptListener != null) {
            this.mListener = promptListener;
        }
    }

    private void removeCallbacks() {
        this.mHandler.removeCallbacks(this.mShowRunnable);
        this.mHandler.removeCallbacks(this.mHideRunnable);
        this.mHandler.removeCallbacks(this.mUnlockRunnable);
    }

    /**
     * With a first delay of 5, show after 60 and hide after 10: the first start(true) shows at
     * 5000 ms and hides at 15000 ms, later start(true) calls show at 60000 ms and hide at 70000
     * ms, and start(false) shows at once and hides at 10000 ms.
     */
    public void start(boolean firstStart) {
        synchronized (this) {
            long showDelay;
            // While locked, start is ignored; only the unlock runnable or stop clears the lock.
            if (this.isLocked()) {
                return;
            }
            this.removeCallbacks();
            if (firstStart) {
                // The initial delay is only used once, later starts use the regular interval
                if (this.mFirstShowDelay != 0L) {
                    showDelay = this.mFirstShowDelay * 1000L;
                    this.mFirstShowDelay = 0L;
                } else {
                    showDelay = this.mTimeToShowAfter * 1000L;
                }
            } else {
                showDelay = 0L;
            }
            long hideDelay = showDelay + this.mTimeToHideAfter * 1000L;
            this.mHandler.postDelayed(this.mShowRunnable, showDelay);
            this.mHandler.postDelayed(this.mHideRunnable, hideDelay);
        }
    }

    /**
     * Clears the lock without calling onPromptUnlock.
     */
    public synchronized void stop() {
        this.removeCallbacks();
        this.mIsLocked = false;
    }

    public synchronized void lock(int seconds) {
        // A lock while already locked is ignored, so the first unlock time stands; otherwise
        // pending shows and hides are cancelled.
        if (!this.isLocked()) {
            this.removeCallbacks();
            this.mIsLocked = true;
            this.mHandler.postDelayed(this.mUnlockRunnable, seconds * 1000);
        }
    }

    public boolean isLocked() {
        return this.mIsLocked;
    }

    public static interface PromptActionListener {
        public void onPromptShow(boolean animated);

        public void onPromptHide(boolean animated);

        public void onPromptUnlock();
    }
}
