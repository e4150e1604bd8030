package com.amazon.alexa.vsk.clientlib.capability.property;

/**
 * A property that a capability declares it reports; implemented by each capability's enum of
 * properties.
 */
public interface SupportedProperty {
}
