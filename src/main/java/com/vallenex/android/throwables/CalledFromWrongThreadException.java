/*
 * Checked exception carrying only a message, for a call made on a thread other than the one it
 * requires.
 */
package com.vallenex.android.throwables;

/** A method that must run on a particular thread (usually the main one) was called elsewhere. */
public class CalledFromWrongThreadException extends Exception {
    public CalledFromWrongThreadException(String message) {
        super(message);
    }
}
