/*
 * Thin static pass-through to android.util.Log, so the package logs through one class; each
 * overload forwards its tag, message and throwable unchanged at the matching level.
 */
package com.amazon.alexa.vsk.clientlib.internal.util;

public final class Log {

    public static void d(String tag, String msg) { android.util.Log.d(tag, msg); }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) { android.util.Log.i(tag, msg); }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, msg, tr);
    }

    public static void e(String tag, String msg) { android.util.Log.e(tag, msg); }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void w(String tag, String msg) { android.util.Log.w(tag, msg); }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    /**
     * Throwable-only overloads log the throwable with no message text.
     */
    public static void w(String tag, Throwable tr) { android.util.Log.w(tag, tr); }

    public static void wtf(String tag, String msg) { android.util.Log.wtf(tag, msg); }

    public static void wtf(String tag, String msg, Throwable tr) {
        android.util.Log.wtf(tag, msg, tr);
    }

    public static void wtf(String tag, Throwable tr) { android.util.Log.wtf(tag, tr); }
}
