/*
 * Mixes units: a one-hour span is 3,600,000 ms from start to end, but a one-hour duration is 3600.
 */
package com.vallenex.android.interfaces;

/** Something that runs from a start to an end time (ms since the epoch); duration in seconds. */
public interface TimedUnit {
    long getStartDateTime();

    long getEndDateTime();

    int getDuration();
}
