/*
 * Ramps a seek speed multiplier while a skip key is held. startProgressiveSkip posts a repeating
 * tick on the main thread. Each tick moves one step further through the configured speed list and
 * waits a configured hold time before the next step. This goes on until stopProgressiveSkip
 * cancels the tick and resets the ramp. Separately, setKeyAction runs a 500 ms timer that marks
 * the press as long. getSpeedMultiplier returns the current speed only when skipping is on, a tick
 * has fired and the press is long; otherwise it returns 1.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ProgressiveSkipHelper {

    private static final String TAG = "ProgressiveSkipHelper";

    /**
     * Pending long-press timer. It stays non-null from a true setKeyAction call until the next
     * false call, even after it has fired, so repeated true calls do not reschedule it.
     */
    private Timer sTimer;
    private boolean isLongPress = false;

    private final Runnable tickRunnable = new Runnable() {

        @Override
        public void run() {
            if (enabled) {
                // The index stops at the last entry: with three speeds, successive ticks give 0,
                // 1, 2, 2, and so on. The first tick moves it from -1 to 0.
                currentMultiplierIndex = Math.min(currentMultiplierIndex + 1, multipliersList.size() - 1);
                int delay;
                if (isForwardDirection) {
                    // Each direction has its own list of hold times, clamped the same way as the
                    // speed index.
                    holdIndex = Math.min(holdIndex + 1, holdTimeForwardList.size() - 1);
                    delay = getNextDelayTime(holdTimeForwardList, holdIndex);
                } else {
                    holdIndex = Math.min(holdIndex + 1, holdTimeBackwardList.size() - 1);
                    delay = getNextDelayTime(holdTimeBackwardList, holdIndex);
                }
                ItvLog.d(TAG, String.format(Locale.US, "Direction (%s), speed: %d", isForwardDirection ? "forward" : "backward", getSpeedMultiplier()));
                // The tick reposts itself. The chain ends only when stopProgressiveSkip removes
                // the callback or when enabled is false at run time.
                handler.postDelayed(this, delay);
            }
        }
    };


    /**
     * Each list is parsed once per instance, at construction, so the application instance must
     * already exist.
     */
    private final ArrayList<Integer> multipliersList = getConfigValues(R.string.progressive_skip_speeds);
    private final ArrayList<Integer> holdTimeForwardList = getConfigValues(R.string.progressive_skip_forward_hold_time);
    private final ArrayList<Integer> holdTimeBackwardList = getConfigValues(R.string.progressive_skip_backward_hold_time);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean enabled = false;
    /**
     * -1 means no tick has fired yet, which getSpeedMultiplier reports as speed 1.
     */
    private int currentMultiplierIndex = -1;
    private int holdIndex = 0;
    private boolean isForwardDirection = true;

    /**
     * Splits the string resource on commas. Every entry must be a plain integer, since
     * Integer.parseInt throws on surrounding spaces or other text.
     */
    private ArrayList<Integer> getConfigValues(Integer resId) {
        String config = AndroidTvApp.getInstance().getString(resId);
        ArrayList<Integer> values = new ArrayList<>();
        String[] allValues = config.split(",");
        for (String value : allValues) {
            values.add(Integer.parseInt(value));
        }
        return values;
    }

    public void startProgressiveSkip(boolean isForwardDirection) {
        // A direction change stops the current ramp, so the new direction starts again from the
        // first speed and hold time.
        if (enabled && this.isForwardDirection != isForwardDirection) {
            stopProgressiveSkip();
        }
        if (!enabled) {
            enabled = true;
            this.isForwardDirection = isForwardDirection;
            // The wait before the first step is read from the forward list at holdIndex, which is
            // 0 after a reset.
            int delay = getNextDelayTime(holdTimeForwardList, holdIndex);
            ItvLog.d(TAG, String.format(Locale.US, "-> Direction (%s), speed: %d", this.isForwardDirection ? "forward" : "backward", getSpeedMultiplier()));
            handler.postDelayed(tickRunnable, delay);
        }
    }

    public void stopProgressiveSkip() {
        if (enabled) {
            handler.removeCallbacks(tickRunnable);
            currentMultiplierIndex = -1;
            holdIndex = 0;
            isForwardDirection = true;
            enabled = false;
        }
    }

    private int getNextDelayTime(ArrayList<Integer> holdTimeList, int index) {
        // Past the last index the last entry is reused, so the final hold time repeats for every
        // later step.
        return index < holdTimeList.size() - 1 ? holdTimeList.get(index) : holdTimeList.get(holdTimeList.size() - 1);
    }

    public int getSpeedMultiplier() {
        if (enabled && currentMultiplierIndex != -1 && isLongPress)
            return multipliersList.get(currentMultiplierIndex);
        return 1;
    }

    public void setLongPress(boolean isLongPress) {
        this.isLongPress = isLongPress;
    }

    /**
     * On true, starts a one-shot 500 ms timer, if none is pending, that sets the long-press flag
     * on the Timer's own thread. On false, cancels that timer and clears the flag at once.
     */
    public void setKeyAction (boolean action) {
        if (action) {
            if (sTimer == null) {
                sTimer = new Timer();
                sTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        setLongPress(true);
                    }
                }, 500);
            }
        } else {
            if (sTimer != null) {
                sTimer.cancel();
                sTimer = null;
            }
            setLongPress(false);
        }
    }
}
