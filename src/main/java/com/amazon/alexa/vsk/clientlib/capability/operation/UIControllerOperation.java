/*
 * Two operations, each pairing a constant with the camel-case string that is sent for it.
 */
package com.amazon.alexa.vsk.clientlib.capability.operation;

/**
 * Operations of "Alexa.UIController", each with the name sent in "supportedOperations".
 */
public enum UIControllerOperation implements CapabilityOperation {
    ACTION_ON_UI_ELEMENT("ActionOnUIElement"),
    SET_FOCUSED_UI_ELEMENT("SetFocusedUIElement");

    private final String value;

    UIControllerOperation(String value) {
        this.value = value;
    }

    /**
     * Example: ACTION_ON_UI_ELEMENT gives "ActionOnUIElement".
     */
    public String getValue() {
        return value;
    }
}
