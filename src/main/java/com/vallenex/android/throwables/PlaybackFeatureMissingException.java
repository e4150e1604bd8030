/*
 * Checked exception with a fixed message for a subscriber whose services lack playback.
 */
package com.vallenex.android.throwables;

/** The subscriber's services don't include playback. */
public class PlaybackFeatureMissingException extends Exception {
    public PlaybackFeatureMissingException() {
        super("Playback feature is missing");
    }
}
