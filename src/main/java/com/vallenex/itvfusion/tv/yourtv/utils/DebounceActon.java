/*
 * Rate-limits an action: acton runs the callback only when at least minimumIntervalMillis of
 * uptime has passed since the last allowed call.
 */
package com.vallenex.itvfusion.tv.yourtv.utils;

import android.os.SystemClock;

public class DebounceActon {

    private final long minimumIntervalMillis;
    private long previousActionTimestamp;
    public DebounceActon(long minimumIntervalMillis) {
        this.minimumIntervalMillis = minimumIntervalMillis;
    }

    public void acton(Callbacks callbacks) {
        if (canPerform()) {
            if (callbacks != null) {
                callbacks.onDebounceAction();
            }
        }
    }

    /**
     * A successful check records the current uptime and starts the next interval; a refused call
     * leaves the timestamp unchanged.
     */
    public boolean canPerform() {
        if (Math.abs(SystemClock.uptimeMillis() - previousActionTimestamp) < minimumIntervalMillis) {
            return false;
        }
        previousActionTimestamp = SystemClock.uptimeMillis();
        return true;
    }

    public interface Callbacks {
        void onDebounceAction();
    }
}
