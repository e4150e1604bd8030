/*
 * A callback that is handed each recognised voice command, a StbManager type, when it arrives.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.StbManager;

/** Told when a voice gateway sends a recognised request (search or tune). */
public interface OnVoiceCommandReceivedListener {
    void onVoiceCommandReceived(StbManager.VoiceCommand voiceCommand);
}
