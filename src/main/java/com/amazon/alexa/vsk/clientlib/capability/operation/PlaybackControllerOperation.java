/*
 * The constants map to camel-case strings, and only getValue gives those strings; name() gives the
 * upper-case constant instead.
 */
package com.amazon.alexa.vsk.clientlib.capability.operation;

/**
 * Operations of "Alexa.PlaybackController", each with the name sent in "supportedOperations".
 */
public enum PlaybackControllerOperation implements CapabilityOperation {
    PLAY("Play"),
    PAUSE("Pause"),
    STOP("Stop"),
    START_OVER("StartOver"),
    PREVIOUS("Previous"),
    NEXT("Next"),
    REWIND("Rewind"),
    FAST_FORWARD("FastForward");

    /**
     * Set once in the constructor, so each constant's sent name never changes.
     */
    private final String value;

    PlaybackControllerOperation(String value) {
        this.value = value;
    }

    /**
     * Example: START_OVER gives "StartOver" and FAST_FORWARD gives "FastForward".
     */
    public String getValue() {
        return value;
    }
}
