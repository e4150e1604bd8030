/*
 * Runs a fast-forward/rewind session as a small state machine: a direction, an enabled flag, and
 * an index into speed multipliers parsed from a comma-separated string resource. Button presses
 * pick the direction, step the multiplier up on repeated presses, and start a self-rescheduling
 * tick on a main-thread Handler. Each tick passes a step size and the multiplier to Callbacks.
 * Every button press, and stop() when a session was active, reports a text such as "4x", or an
 * empty string once disabled.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.playback.ConfigSeekForwardRewind;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.ArrayList;
import java.util.Locale;

public class FastForwardRewindHelper {

    private static final String TAG = FastForwardRewindHelper.class.getSimpleName();

    private static final int DIRECTION_FORWARD = 1;
    private static final int DIRECTION_BACKWARD = 2;
    private static final boolean CONFIG_USE_THUMBS = ConfigSeekForwardRewind.useThumbnails();
    /**
     * Tick period in milliseconds; the step size is the multiplier times this value.
     */
    private static final long TICK_INTERVAL = CONFIG_USE_THUMBS ? 2000L : 3000L;

    private Callbacks callbacks;
    private boolean enabled = false;
    /**
     * Filled in the constructor; Integer.parseInt throws NumberFormatException for any entry that
     * is not a plain integer, including one with spaces.
     */
    private ArrayList<Integer> multipliersList = new ArrayList<>();
    private int currentMultiplierIndex = 0;
    private int currentDirection = DIRECTION_FORWARD;

    /**
     * Bound to the main looper, so ticks and every callback run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public interface Callbacks {
        void onSeekForward(long stepSize, int speedMultiplier);

        void onSeekBackward(long stepSize, int speedMultiplier);

        void onFastForwardRewindStateChanged(String infoText, boolean isForward);
    }

    public FastForwardRewindHelper(Callbacks callbacks) {
        this.callbacks = callbacks;
        for (String multiplier : AndroidTvApp.getInstance().getString(R.string.FFW_REWIND_SPEEDS).split(",")) {
            multipliersList.add(Integer.parseInt(multiplier));
        }
    }

    public void onFastForwardButton() {
        // Changing direction restarts at index 0. A repeated press while enabled moves up one
        // index, capped at the last entry, so with three speeds a fourth press stays on the third.
        if (currentDirection != DIRECTION_FORWARD) {
            currentDirection = DIRECTION_FORWARD;
            currentMultiplierIndex = 0;
        } else {
            if (enabled) {
                currentMultiplierIndex = Math.min(currentMultiplierIndex + 1, multipliersList.size() - 1);
            }
        }

        if (!enabled) {
            enabled = true;
            // Forward runs its first tick synchronously, right away.
            tickRunnable.run();
        }
        notifyStateChanged();
    }

    public void onRewindButton() {
        if (currentDirection != DIRECTION_BACKWARD) {
            currentDirection = DIRECTION_BACKWARD;
            currentMultiplierIndex = 0;
        } else {
            if (enabled) {
                currentMultiplierIndex = Math.min(currentMultiplierIndex + 1, multipliersList.size() - 1);
            }
        }

        if (!enabled) {
            enabled = true;
            long interval = TICK_INTERVAL;
            if (CONFIG_USE_THUMBS) {
                // Rewind delays its first tick by one interval; with thumbnails that is divided by
                // the speed, for example 2000 / 4 = 500 ms.
                interval = interval / getSpeedMultiplier();
            }
            handler.postDelayed(tickRunnable, interval);
        }
        notifyStateChanged();
    }

    public void onSeekCompleted() {
        if (enabled) {
            ItvLog.d(TAG, "onSeekCompleted");
        }
    }

    public void stop() {
        if (enabled) {
            enabled = false;
            currentMultiplierIndex = 0;
            // Cancels any pending tick; the direction is kept, so the next press in the same
            // direction starts at index 0.
            handler.removeCallbacks(tickRunnable);
            notifyStateChanged();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDirectionForward() {
        return currentDirection == DIRECTION_FORWARD;
    }

    public int getSpeedMultiplier() {
        return multipliersList.get(currentMultiplierIndex);
    }

    private long getStepSize() {
        // For example, 4 × 3000 = 12000 ms; 0 when disabled.
        return enabled ? getSpeedMultiplier() * TICK_INTERVAL : 0;
    }

    private void notifyStateChanged() {
        callbacks.onFastForwardRewindStateChanged(getInfoText(), currentDirection == DIRECTION_FORWARD);
    }

    private String getInfoText() {
        StringBuilder sb = new StringBuilder();
        if (enabled) {
            sb.append(multipliersList.get(currentMultiplierIndex)).append("x");
        }
        return sb.toString();
    }

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (enabled) {
                ItvLog.d(TAG, String.format(Locale.US, "Tick, Direction (%d), currentMultiplierIndex: %d", currentDirection, currentMultiplierIndex));

                if (currentDirection == DIRECTION_FORWARD) {
                    callbacks.onSeekForward(getStepSize(), getSpeedMultiplier());
                } else {
                    callbacks.onSeekBackward(getStepSize(), getSpeedMultiplier());
                }
                // with thumbnails the tick interval shrinks as the speed grows
                long interval = TICK_INTERVAL;
                if (CONFIG_USE_THUMBS) {
                    interval = interval / getSpeedMultiplier();
                }

                // Checked again because a callback may call stop() during this tick; without it
                // the runnable would repost itself after stop() had removed it.
                if (enabled) {
                    handler.postDelayed(this, interval);
                }
            }
        }
    };


}
