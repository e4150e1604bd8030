/*
 * Holds a period in milliseconds and a count threshold for measuring how often an event recurs.
 */
package com.vallenex.android.utils.debug;

/** Counts how often something happens within a period, for debug logs of hot paths. */
public class FrequencyMeter {

    private final long periodMillis;
    private final long threshold;

    public FrequencyMeter(long periodMillis, long threshold) {
        this.periodMillis = periodMillis;
        this.threshold = threshold;
    }
}
