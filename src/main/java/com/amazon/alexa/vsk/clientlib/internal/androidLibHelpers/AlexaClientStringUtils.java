package com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers;

import javax.annotation.Nonnull;

/** Collection of methods for String manipulation. */
public final class AlexaClientStringUtils {

    /**
     * Check if string is empty or null.
     *
     * @param s String to check.
     * @return True if string is empty or null, otherwise false.
     */
    public static boolean isEmpty(CharSequence s) {
        return (s == null || s.length() == 0);
    }

    /**
     * Joins string arguments with a specified string separator. Empty string arguments will be omitted.
     *
     * @param separator String to be used as a separator.
     * @param strings Strings to be joined.
     * @return String that is a combination of separator and all non empty strings. The empty string will be
     *     returned if no non empty strings were passed.
     */
    public static String join(@Nonnull CharSequence separator, @Nonnull Object... strings) {
        if (strings.length == 0) {
            return "";
        }
        int i;
        StringBuilder buf = new StringBuilder();
        // Skip leading empty arguments so the first appended element is not preceded by a
        // separator. A null element throws here, since toString() is called on it.
        for (i = 0; i < strings.length && isEmpty(strings[i].toString()); i++)
            ;
        // Every argument was empty, so the result is "" rather than a lone separator.
        if (i == strings.length) {
            return "";
        }
        buf.append(strings[i]);
        // The separator is written before each later non-empty element, so join("-", "", "a", "",
        // "b") gives "a-b".
        for (i++; i < strings.length; i++) {
            if (!isEmpty(strings[i].toString())) {
                buf.append(separator);
                buf.append(strings[i]);
            }
        }
        return buf.toString();
    }
}
