package com.amazon.alexa.vsk.clientlib.capability.operation;

/**
 * An operation that a capability declares it supports; implemented by each capability's enum of
 * operations.
 */
public interface CapabilityOperation {
}
