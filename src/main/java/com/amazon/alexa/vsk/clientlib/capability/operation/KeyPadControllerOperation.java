/*
 * Unlike the other operation enums, this one stores no separate string, because the constant names
 * themselves are the values sent.
 */
package com.amazon.alexa.vsk.clientlib.capability.operation;

/**
 * Keys of "Alexa.KeypadController"; the value sent is the constant's name.
 */
public enum KeyPadControllerOperation implements CapabilityOperation {
    UP,
    DOWN,
    LEFT,
    RIGHT,
    SELECT,
    PAGE_UP,
    PAGE_DOWN,
    PAGE_LEFT,
    PAGE_RIGHT,
    INFO,
    MORE;

    /**
     * Renaming or reordering-free renaming of a constant changes what is sent, so names must match
     * the capability's keys exactly.
     */
    public String getValue() {
        return name();
    }
}
