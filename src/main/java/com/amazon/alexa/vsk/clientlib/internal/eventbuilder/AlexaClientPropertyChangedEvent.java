package com.amazon.alexa.vsk.clientlib.internal.eventbuilder;

import com.amazon.alexa.vsk.clientlib.AlexaClientManager;
import com.amazon.alexa.vsk.clientlib.internal.eventmanager.AlexaClientEventManager;
import com.amazon.alexa.vsk.clientlib.internal.property.AlexaClientEventProperty;
import com.amazon.alexa.vsk.clientlib.internal.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class that builds and posts StatusChanged event.
 */
public final class AlexaClientPropertyChangedEvent {

    private static final String TAG = AlexaClientPropertyChangedEvent.class.getSimpleName();

    private AlexaClientEventManager alexaClientEventManager;

    private AlexaClientStateChangedEvent alexaClientStateChangedEvent;

    /**
     * Creates a new AlexaClientPropertyChangedEvent with the specified managers.
     * @param alexaClientEventManager EventManager with client-specific state initialized.
     */
    public AlexaClientPropertyChangedEvent(AlexaClientEventManager alexaClientEventManager,
                                           AlexaClientStateChangedEvent alexaClientStateChangedEvent) {
        this.alexaClientEventManager = alexaClientEventManager;
        this.alexaClientStateChangedEvent = alexaClientStateChangedEvent;
    }

    /**
     * Sends a StatusChanged event.
     * @param property AlexaClientEventProperty with property-specific state initialized.
     * @return Boolean indicating success or failure. Use the logs for the failure reason.
     */
    public boolean sendEvent(final AlexaClientEventProperty property) {
        // If the testing flag is set, the event is skipped and reported as sent.
        if (AlexaClientManager.isPreferenceSet("skipStatusChangedEventTesting")) {
            Log.i(TAG, "Skipping StatusChanged event for testing. Event:" + property.eventType);
            return true;
        }

        AlexaClientManager manager = AlexaClientManager.getSharedInstance();
        if (manager.getApplicationContext() == null) {
            Log.w(TAG, "VSK Client Library has not been initialized. Suppressing StatusChanged event.");
            return true;
        }

        Log.i(TAG, "Posting StatusChanged event.");
        String statusChangedMessage;
        try {
            // The context carries the event manager's stored properties for this event type. The
            // properties array carries only the one changed property.
            JSONArray contextProperties = getContextProperties(property);
            JSONArray properties = getProperties(property);
            // getMessage throws IllegalArgumentException when the endpoint ID is invalid. A JSON
            // failure inside getMessage is logged there and returns null instead of throwing.
            statusChangedMessage = alexaClientStateChangedEvent.getMessage(contextProperties, properties);
        } catch (IllegalArgumentException | JSONException ex) {
            Log.w(TAG, "Failed to generate event: " + ex.getMessage());
            return false;
        }

        // Unlike the discovery and UI events, this call passes the property's own event type and
        // value along with the message.
        return manager.getEventManager().sendMessage(property.eventType, property.getValue(), statusChangedMessage);
    }

    private JSONArray getContextProperties(AlexaClientEventProperty property) throws JSONException {
        return alexaClientEventManager.getJsonProperties(property.eventType);
    }

    /**
     * Returns a new array that holds only what this property adds itself.
     */
    private JSONArray getProperties(AlexaClientEventProperty property) throws JSONException {
        JSONArray properties = new JSONArray();
        property.addJsonProperty(properties);
        return properties;
    }
}
