/*
 * The listener a player notifies. SharedPlayer forwards each call to all registered listeners on
 * the main thread, and sends what 12 right after what 8.
 */
package com.vallenex.android.playback;

/**
 * Told of a player's events. onInfo's what: 0 buffering started, 1 buffering ended, 2 first frame,
 * 3 rendering started, 4 video size changed (extra1 width, extra2 height), 5 paused, 6 resumed,
 * 7 stopped, 8 opened (prepared), 9 state changed, 10 seek completed, 11 audio started,
 * 14 playback retry started.
 */
public interface MinervaPlayerCallback {

    void onInfo(int what, int extra1, int extra2);

    /** playback failed (what: the player's error code) */
    void onError(int what, int extra);

    /** the content played to its end */
    void onPlayComplete();
}
