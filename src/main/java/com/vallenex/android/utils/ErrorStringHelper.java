/*
 * Resolves error texts from string resources through the caller's context, falling back to the
 * context that init stored.
 */
package com.vallenex.android.utils;

import android.content.Context;

/** The texts of error messages (from the app's string resources). */
public final class ErrorStringHelper {

    private static Context appContext;

    private ErrorStringHelper() {
    }

    /** Keeps the application context for messages asked without one. */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static String getString(Context context, int resId) {
        Context c = context != null ? context : appContext;
        // Before init and without a context, this returns an empty string instead of throwing.
        return c == null ? "" : c.getString(resId);
    }
}
