/*
 * Holds an immutable label-value pair, and a null value becomes empty so callers can show it
 * without checking.
 */
package com.vallenex.android.models;

/** One line of the player statistics: what it is and its value now. */
public class PlayerAnalyticsEntry {
    private final String label;
    private final String value;

    public PlayerAnalyticsEntry(String label, String value) {
        this.label = label;
        this.value = value == null ? "" : value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
