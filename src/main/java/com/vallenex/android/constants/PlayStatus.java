/*
 * Pairs each player state with the integer sent in Status messages; fromValue reverses the
 * mapping.
 */
package com.vallenex.android.constants;

/** The state of the player reported to a remote screen. */
public enum PlayStatus {
    OK(0),
    NO_CONTENT(1);

    private final int value;

    PlayStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** the status a Status message carries, null when unknown */
    public static PlayStatus fromValue(int value) {
        for (PlayStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        // Unknown values give null, so callers must check before use.
        return null;
    }
}
