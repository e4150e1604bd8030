/*
 * Holds static helpers; getUserPath returns the absolute path of the context's private files
 * directory.
 */
package com.vallenex.android.utils;

import android.content.Context;

/** Small helpers shared by the library. */
public final class CommonFunc {

    private CommonFunc() {
    }

    /** The directory of the app's private files. */
    public static String getUserPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
