/*
 * Built once a stream opens, from its duration, pad-in and seek step. It precomputes evenly spaced
 * seek positions and maps a time to the index of its thumbnail through ThumbnailHandler.
 */
package com.vallenex.android.playback;

/**
 * The positions a seek bar steps through for the content playing (ms from the stream's start,
 * pad-in included), one thumbnail each.
 */
public class SeekData {
    /** ascending */
    public final long[] positions;
    /** where the content itself starts in the stream (ms) */
    public final long padIn;
    /** the step between positions (ms) */
    public final long seekIntervalMillis;

    /**
     * Positions from 0 to the end of the stream every seekIntervalMillis.
     * @param durationMillis the stream's length, pads included
     */
    public SeekData(long durationMillis, long padIn, long seekIntervalMillis) {
        this.padIn = padIn;
        this.seekIntervalMillis = seekIntervalMillis;
        // The count includes both 0 and the last whole step. Duration 10 000 with step 3000 gives
        // 10000/3000 + 1 = 4 positions (0, 3000, 6000, 9000). A zero or negative duration or step
        // gives no positions at all.
        int count = seekIntervalMillis > 0 && durationMillis > 0 ? (int) (durationMillis / seekIntervalMillis) + 1 : 0;
        positions = new long[count];
        for (int i = 0; i < count; i++) {
            positions[i] = i * seekIntervalMillis;
        }
    }

    /** the index of the last position at or before the time, 0 before the first */
    public int getThumbnailIndex(long position) {
        return ThumbnailHandler.getThumbnailIndex(positions, position);
    }

    @Override
    public String toString() {
        return "SeekData[" + positions.length + " every " + seekIntervalMillis + " ms, padIn " + padIn + "]";
    }
}
