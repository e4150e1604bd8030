package com.vallenex.itvfusion.tv.yourtv.inactivity;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class ScreenSaver {

    /**
     * Weak reference so the timer does not keep the delegate, such as an activity, alive.
     */
    private WeakReference<ScreenSaverDelegate> screenSaverDelegateWR = new WeakReference<>(null);
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isScreenSaverDisplayed = false;

    private final Runnable inactivityRunnable = this::showScreenSaver;
    private final long inactivityTimeMs;

    /**
     * Constructor for a screenSaver object.
     *
     * @param inactivityTimeMs timer duration
     */
    public ScreenSaver(long inactivityTimeMs) {
        this.inactivityTimeMs = inactivityTimeMs;
    }

    /**
     * Starts or refreshes screenSaver timer to calculate inactivity.
     */
    public void startInactivityTimer() {
        // Restarting also hides a visible screen saver, so any activity resets and dismisses it.
        stopInactivityTimer();
        handler.postDelayed(inactivityRunnable, inactivityTimeMs);
    }

    /**
     * Stops current inactivity delayed runnable and calls to hide screenSaver.
     */
    public void stopInactivityTimer() {
        handler.removeCallbacks(inactivityRunnable);
        // Calls the delegate's hide callback even when the screen saver is not showing.
        hideScreenSaver();
    }

    /**
     * Sets a screenSaverDelegate that responds to screenSaver show and hide.
     *
     * @param screenSaverDelegate delegate to register
     */
    public void setDelegate(ScreenSaverDelegate screenSaverDelegate) {
        this.screenSaverDelegateWR = new WeakReference<>(screenSaverDelegate);
    }

    /**
     * Shows screenSaver if it is not already displayed, calls the delegate's onShowScreenSaver method.
     */
    private void showScreenSaver() {
        // The flag keeps repeated timer firings from showing it twice.
        if (!isScreenSaverDisplayed) {
            isScreenSaverDisplayed = true;
            if (screenSaverDelegateWR.get() != null) {
                screenSaverDelegateWR.get().onShowScreenSaver();
            }
        }
    }

    /**
     * Hides screenSaver, calls the delegate's onHideScreenSaver method.
     */
    private void hideScreenSaver() {
        isScreenSaverDisplayed = false;
        if (screenSaverDelegateWR.get() != null) {
            screenSaverDelegateWR.get().onHideScreenSaver();
        }
    }

    /**
     * Getter for isScreenSaverDisplayed flag.
     *
     * @return screenSaver is or is not displayed at the moment
     */
    public boolean isDisplaying() {
        return isScreenSaverDisplayed;
    }

    public interface ScreenSaverDelegate {
        void onShowScreenSaver();
        void onHideScreenSaver();
    }
}
