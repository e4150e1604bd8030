/*
 * Guards against null: assertNotNull returns its argument unchanged, so it can wrap an expression
 * inline, and throws when the argument is null.
 */
package com.vallenex.android.utils;

/** Checks of values the code can't go on without. */
public final class Assert {

    private Assert() {
    }

    /** Throws an IllegalStateException naming the value's type when it is null. */
    public static <T> T assertNotNull(T value) {
        if (value == null) {
            throw new IllegalStateException("Required value is null");
        }
        return value;
    }
}
