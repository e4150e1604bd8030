/*
 * Checked exception with a fixed message for content that must be bought before playback.
 */
package com.vallenex.android.throwables;

/** The content must be purchased before it is played. */
public class NeedsPurchaseException extends Exception {
    public NeedsPurchaseException() {
        super("Content needs to be purchased");
    }
}
