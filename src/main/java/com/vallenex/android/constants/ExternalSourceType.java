/*
 * Names where a content item comes from; parse maps any unknown name to BACKOFFICE.
 */
package com.vallenex.android.constants;

/**
 * Where a content item comes from: the operator's backoffice, or another app that hands items in
 * (for example a remote screen through multiscreen).
 */
public enum ExternalSourceType {
    BACKOFFICE,
    EXTERNAL;

    /** The type named by the string (case-insensitive), BACKOFFICE when unknown. */
    public static ExternalSourceType parse(String name) {
        for (ExternalSourceType type : values()) {
            // A null name never matches, so it also gives BACKOFFICE; "external" matches EXTERNAL.
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return BACKOFFICE;
    }
}
