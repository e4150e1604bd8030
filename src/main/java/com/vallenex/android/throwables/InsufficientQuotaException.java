/*
 * Checked exception with a fixed message, thrown when the recording quota blocks scheduling a new
 * recording.
 */
package com.vallenex.android.throwables;

/** The recording quota has reached its warning threshold, so no new recording is scheduled. */
public class InsufficientQuotaException extends Exception {
    public InsufficientQuotaException() {
        super("Insufficient recording quota");
    }
}
