package com.amazon.alexa.vsk.clientlib.capability.configuration;

/**
 * A configuration entry that a capability declares; implemented by each capability's enum of
 * configurations.
 */
public interface CapabilityConfiguration {
}
