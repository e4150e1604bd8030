/*
 * Gives each connection type the lowercase string the playback rights service expects.
 */
package com.vallenex.android.constants;

/** The network the device plays over, as the playback rights service names it. */
public enum PrmConnectionType {
    MOBILE("mobile"),
    WIFI("wifi"),
    BROADBAND("broadband"),
    UNKNOWN("unknown");

    /**
     * This string is sent, not the constant's name; UNKNOWN sends "unknown".
     */
    private final String type;

    PrmConnectionType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
