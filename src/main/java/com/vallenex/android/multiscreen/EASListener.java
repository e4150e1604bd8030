/*
 * Callbacks through which a screen follows an emergency alert. EasController calls onEasStart
 * first when an alert begins, then onEasSignal or onEasSwitchToChannel for each command, and
 * onEasStop once when the alert ends.
 */
package com.vallenex.android.multiscreen;

/** The screen's side of an emergency alert. */
public interface EASListener {

    /** an alert begins (the first signal or switch while none is active) */
    void onEasStart();

    /** tune to the alert channel */
    void onEasSwitchToChannel(StbManager.EASCommand command);

    /** show the alert text in the crawler */
    void onEasSignal(StbManager.EASCommand command);

    /** @param stopReason the key code that ended the alert, 0 when the alert ended by itself */
    void onEasStop(int stopReason);

    /** keys are blocked (true) or free again (false) */
    void onEasKeyBlock(boolean crawlerIsShown);

    void onEasMenuKey();
}
