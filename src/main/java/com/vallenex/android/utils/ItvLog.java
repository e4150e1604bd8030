/*
 * Wraps android.util.Log so callers can pass printf-style arguments. The varargs overloads build
 * the text through format and take a trailing Throwable through cause, then hand both to Log. The
 * overloads with only a message or an explicit Throwable skip formatting, and describe renders a
 * Bundle for log lines.
 */
package com.vallenex.android.utils;

import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

/**
 * The app's log: android.util.Log with printf-style messages. A message with arguments is formatted
 * with String.format; a Throwable as the last argument is logged as the cause.
 */
public final class ItvLog {

    /** Set by the app on start; Fire TV devices log the same way. */
    public static boolean IS_FIRE_TV = false;

    private ItvLog() {
    }

    public static void v(String tag, String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.v(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg, Object... args) {
        // A trailing Throwable is also passed to String.format. Since the formatter ignores extra
        // arguments, it shows only as the logged cause unless the pattern names it.
        Log.v(tag, format(msg, args), cause(args));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, String.valueOf(msg), tr);
    }

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args), cause(args));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args), cause(args));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args), cause(args));
    }

    public static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args), cause(args));
    }

    /** One line naming each key and value of a bundle, for the logs. */
    public static String describe(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("Bundle[");
        for (String key : bundle.keySet()) {
            // Bundle.get lets values of any type be written through their toString, in keySet
            // order. A bundle holding id=5 gives "Bundle[id=5 ]", with a space before the closing
            // bracket.
            sb.append(key).append('=').append(bundle.get(key)).append(' ');
        }
        return sb.append(']').toString();
    }

    private static String format(String msg, Object[] args) {
        // With no arguments the message is logged as given, so a literal percent sign is not read
        // as a format specifier.
        if (msg == null || args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        try {
            // Locale.ROOT keeps numbers in the same form whatever the device language.
            return String.format(Locale.ROOT, msg, args);
        } catch (RuntimeException e) {
            return msg;
        }
    }

    private static Throwable cause(Object[] args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
    }
}
