/*
 * Tracks whether an alert is active through two flags, crawler running and switched to the alert
 * channel, and at most one of them is true at a time. Each command updates the flags, the stored
 * command and the stored data, then tells the listener. STOP and stopEas clear both flags and the
 * stored command.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;

import com.vallenex.android.utils.ItvLog;

/**
 * The state of the emergency alert (EAS) the back office sends through MSCS: a SIGNAL shows its
 * text in a crawler, a SWITCH tunes to the alert channel, a STOP ends it. The screen follows it
 * through its EASListener. Commands arrive on the main thread (StbManager posts them there).
 */
public class EasController implements StbManager.OnEASCommandReceivedListener {
    private static final String TAG = EasController.class.getSimpleName();

    /** Settings an alert carries. */
    public static class EasData {
        /** how long keys are blocked after a switch (seconds) */
        public int easkeyblockseconds;
    }

    private EASListener listener;
    private StbManager.EASCommand easCommand;
    /**
     * Starts empty so getEasData is never null before the first command. stopEas leaves the last
     * alert's data in place.
     */
    private EasData easData = new EasData();
    private boolean crawlerRunning;
    private boolean switchedToEasChannel;

    /** The alerts arrive through StbManager; the context is not needed to follow them. */
    public EasController(Context context) {
    }

    public void setEasListener(EASListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEASCommandReceived(StbManager.EASCommand command) {
        ItvLog.d(TAG, "EAS command " + command.getEasType());
        if (command.getEasType() == StbManager.EASCommand.EasType.STOP) {
            stopEas();
            return;
        }
        // This is worked out before the fields change, so onEasStart fires only for the first
        // command of an alert. Example: a SIGNAL while idle gives start then signal, and a SWITCH
        // after it gives only switch.
        boolean starting = !isEasActive();
        easCommand = command;
        easData = command.getEasData();
        crawlerRunning = command.getEasType() == StbManager.EASCommand.EasType.SIGNAL;
        // Any type other than SIGNAL counts as a switch to the alert channel, since STOP has
        // already returned above.
        switchedToEasChannel = !crawlerRunning;
        if (listener != null) {
            if (starting) {
                listener.onEasStart();
            }
            if (crawlerRunning) {
                listener.onEasSignal(command);
            } else {
                listener.onEasSwitchToChannel(command);
            }
        }
    }

    /** The viewer chose to watch the alert channel from the crawler. */
    public void switchToChannel() {
        // With no current alert there is no channel to tune to, so nothing changes.
        if (easCommand == null) {
            return;
        }
        crawlerRunning = false;
        switchedToEasChannel = true;
        if (listener != null) {
            listener.onEasSwitchToChannel(easCommand);
        }
    }

    public void stopEas() {
        stopEas(0);
    }

    /** @param reason the key code that ended the alert (0: it ended by itself) */
    public void stopEas(int reason) {
        // Repeated stops notify the listener only once per alert.
        if (!isEasActive()) {
            return;
        }
        crawlerRunning = false;
        switchedToEasChannel = false;
        if (listener != null) {
            listener.onEasStop(reason);
        }
        // Cleared only after the listener has run, so getEasCommand still returns the alert during
        // onEasStop.
        easCommand = null;
    }

    public boolean isEasActive() {
        return crawlerRunning || switchedToEasChannel;
    }

    public boolean isCrawlerRunning() {
        return crawlerRunning;
    }

    public boolean isSwitchedToEasChannel() {
        return switchedToEasChannel;
    }

    public StbManager.EASCommand getEasCommand() {
        return easCommand;
    }

    public EasData getEasData() {
        return easData;
    }
}
