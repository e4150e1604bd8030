/*
 * Lists the recording states a guide programme can be in: unscheduled, scheduled alone or by
 * series, or recorded alone or by series.
 */
package com.vallenex.android.constants;

/**
 * Recording state of a programme in the guide: not scheduled, to be recorded (alone or as part of
 * a series), or recorded.
 */
public enum Task {
    UNSCHEDULED,
    SINGLE_RECORDING,
    SERIES_RECORDING,
    SINGLE_ASSET,
    SERIES_ASSET
}
