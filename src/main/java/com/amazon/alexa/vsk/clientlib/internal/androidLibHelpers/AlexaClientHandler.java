/*
 * Bound to the main looper at construction, so jobs posted from any thread run on the main thread.
 */
package com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the library's delayed jobs on the application's main thread.
 */
public class AlexaClientHandler extends Handler {

    public AlexaClientHandler() {
        super(Looper.getMainLooper());
    }
}
