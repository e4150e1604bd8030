/*
 * Each constant pairs with the camel-case name used as a key in the UI state map.
 */
package com.amazon.alexa.vsk.clientlib.capability.property;

/**
 * Properties of "Alexa.UIController"; their names are the keys of the map given to
 * AlexaClientManager.setUIState.
 */
public enum UIControllerSupportedProperty implements SupportedProperty {
    UI_ELEMENTS("uiElements"),
    FOCUSED_UI_ELEMENT("focusedUIElement");

    /**
     * getName differs from the enum's name(): UI_ELEMENTS.getName() is "uiElements", while name()
     * is "UI_ELEMENTS".
     */
    private final String name;

    UIControllerSupportedProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
