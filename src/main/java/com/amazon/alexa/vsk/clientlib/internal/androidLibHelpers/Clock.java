/*
 * Wraps the static platform call behind one method; the value keeps counting through deep sleep.
 */
package com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers;

import android.os.SystemClock;

/** Time since boot, the clock that token lifetimes are measured on. */
public final class Clock {

    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
