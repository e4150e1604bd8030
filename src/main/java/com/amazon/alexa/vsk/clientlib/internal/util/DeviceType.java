/*
 * A fixed table matched against the device code. An unknown device yields null rather than a
 * default, so callers must check the result.
 */
package com.amazon.alexa.vsk.clientlib.internal.util;

/**
 * Devices whose {@link android.os.Build#DEVICE} code is known, with the name reported for them.
 */
public enum DeviceType {
    ADT_3("adt3", "ADT-3"),
    CHROMECAST_GOOGLE_TV("sabrina", "Chromecast with Google TV"),
    SHIELD_TV("foster", "SHIELD Android TV");

    private final String deviceCode;
    private final String deviceTypeName;

    DeviceType(String deviceCode, String deviceTypeName) {
        this.deviceCode = deviceCode;
        this.deviceTypeName = deviceTypeName;
    }

    /** The device type for a {@link android.os.Build#DEVICE} code, or null if it is not known. */
    public static DeviceType fromString(String deviceCode) {
        // A linear scan over the constants in declaration order; the first match wins.
        for (DeviceType deviceType : values()) {
            // Case is ignored, so an upper-case code matches like its lower-case form; a null code
            // matches nothing because equalsIgnoreCase(null) is false.
            if (deviceType.deviceCode.equalsIgnoreCase(deviceCode)) {
                return deviceType;
            }
        }
        return null;
    }

    public String getDeviceTypeName() {
        return deviceTypeName;
    }
}
