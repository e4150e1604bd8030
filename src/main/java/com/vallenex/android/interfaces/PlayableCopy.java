/*
 * A snapshot of playback whose watched time, in whole seconds, is tracked apart from the original
 * playable.
 */
package com.vallenex.android.interfaces;

/**
 * A copy of a playable taken at some moment of its playback (analytics report it): its position
 * and the time watched change without touching the original.
 */
public interface PlayableCopy extends Playable {

    /** seconds watched since playback started */
    int getWatchedDuration();

    void setWatchedDuration(int seconds);
}
