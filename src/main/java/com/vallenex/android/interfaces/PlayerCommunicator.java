/*
 * Receives commands from the other screens of the multiscreen group. Each carries a command id
 * that ties later answers and status notifications back to it. Start times here are in
 * milliseconds, unlike the second-based positions used elsewhere.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.multiscreen.ItvScreenDevice;

/** This screen's player, driven by the other screens of the multiscreen group. */
public interface PlayerCommunicator {

    /** Play the content at contentURI from startTimeMsec; source names where the URI comes from. */
    void pushContent(ItvScreenDevice sourceScreen, int cmdId, String contentURI, int startTimeMsec, String source);

    /** what this screen plays now, for a screen that pulls it; null when nothing plays */
    Playable pullContent();

    /** A screen answered a pull with the content it plays. */
    void availableContent(ItvScreenDevice sourceScreen, int cmdId, String contentUri, String source);

    /** A screen reports how a command sent to it went. */
    void onNotificationReceived(ItvScreenDevice sourceScreen, int cmdId, PlayStatus status);

    void stopPlayback(int cmdId);
}
