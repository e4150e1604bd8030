/*
 * Each constant carries the exact string that goes into the payload, which differs from the
 * constant's own upper-case name.
 */
package com.amazon.alexa.vsk.clientlib.capability.configuration;

/**
 * Entity types whose details "Alexa.MediaDetailsNavigator" can show, each with the name sent in
 * "entityTypes".
 */
public enum MediaDetailsNavigatorConfiguration implements CapabilityConfiguration {
    VIDEO("Video"),
    ACTOR("Actor"),
    DIRECTOR("Director");

    private final String value;

    MediaDetailsNavigatorConfiguration(String value) {
        this.value = value;
    }

    /**
     * Case matters as written: VIDEO gives "Video", whereas name() would give "VIDEO".
     */
    public String getValue() {
        return value;
    }
}
