/*
 * A single constant that, unlike the UI properties, stores no string of its own.
 */
package com.amazon.alexa.vsk.clientlib.capability.property;

/**
 * Properties of "Alexa.ChannelController".
 */
public enum ChannelControllerSupportedProperty implements SupportedProperty {
    CHANNEL
}
