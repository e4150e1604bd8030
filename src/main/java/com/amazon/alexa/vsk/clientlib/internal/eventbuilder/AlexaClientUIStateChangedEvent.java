/*
 * Sends UI controller state as a ChangeReport. Each map entry becomes one Alexa.UIController
 * property stamped with the same UTC time, and the resulting array is passed to the injected
 * AlexaClientStateChangedEvent as the changed properties, with an empty context. sendEvent returns
 * true when the testing preference is set or the library is uninitialized, without sending. It
 * returns false when the build fails, such as from an invalid endpoint ID or a map value that is
 * not a JSON object. Otherwise the message goes out through the shared manager's event manager as
 * a UI state change.
 */
package com.amazon.alexa.vsk.clientlib.internal.eventbuilder;

import com.amazon.alexa.vsk.clientlib.AlexaClientManager;
import com.amazon.alexa.vsk.clientlib.internal.util.EventType;
import com.amazon.alexa.vsk.clientlib.internal.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that builds state changed event.
 */
public class AlexaClientUIStateChangedEvent {
    private static final String TAG = AlexaClientUIStateChangedEvent.class.getSimpleName();

    private static final String NAMESPACE = "Alexa.UIController";
    private static final String NAMESPACE_KEY = "namespace";
    private static final String NAME_KEY = "name";
    private static final String VALUE_KEY = "value";
    private static final String TIME_KEY = "timeOfSample";
    private static final String UNCERTAINTY_KEY = "uncertaintyInMilliseconds";

    private AlexaClientStateChangedEvent alexaClientStateChangedEvent;

    /**
     * Creates a new AlexaClientUIStateChangedEvent with a specified state changed event
     * @param alexaClientStateChangedEvent Event to create the UIStateChangedEvent from
     */
    public AlexaClientUIStateChangedEvent(AlexaClientStateChangedEvent alexaClientStateChangedEvent) {
        this.alexaClientStateChangedEvent = alexaClientStateChangedEvent;
    }

    /**
     * Sends a UIStateChanged event if the library has been initialized.
     * @param files Map of UI property names to their values as JSON strings
     * @return Boolean indicating success or failure. Use the logs for the failure reason.
     */
    public boolean sendEvent(Map<String, String> files) {
        // Uses the same skip preference as AlexaClientPropertyChangedEvent, so one flag suppresses
        // both kinds of event.
        if (AlexaClientManager.isPreferenceSet("skipStatusChangedEventTesting")) {
            Log.i(TAG, "Skipping StatusChanged event for testing. UIState Change");
            return true;
        }

        AlexaClientManager manager = AlexaClientManager.getSharedInstance();
        if (manager.getApplicationContext() == null) {
            Log.w(TAG, "VSK Client Library has not been initialized. Suppressing StatusChanged event.");
            return true;
        }

        Log.i(TAG, "Preparing UIStateChanged event.");
        String statusChangedMessage;
        try {
            // The context carries no properties; only the changed UI properties are reported.
            JSONArray contextProperties = new JSONArray();
            // A single Date is captured before the loop so every property carries the same
            // timeOfSample.
            JSONArray properties = getProperties(files, new Date());
            statusChangedMessage = alexaClientStateChangedEvent.getMessage(contextProperties, properties);
        } catch (IllegalArgumentException | JSONException ex) {
            Log.w(TAG, "Failed to generate event: " + ex.getMessage());
            return false;
        }

        // The literal true is passed where the property event passes its property's value.
        return manager.getEventManager().sendMessage(EventType.EVENT_TYPE_UI_STATE_CHANGE, true, statusChangedMessage);
    }

    protected JSONArray getProperties(Map<String, String> ppfMap, Date date) throws JSONException {
        JSONArray properties = new JSONArray();

        // Output order follows the map's key iteration order. An empty map yields an empty array,
        // and the report is still built and sent.
        for (String key: ppfMap.keySet()) {
            JSONObject property = new JSONObject();
            property.put(NAMESPACE_KEY, NAMESPACE);
            property.put(NAME_KEY, key);
            // Each value must parse as a JSON object, so a string like {"a":1} becomes a nested
            // object. A non-object value throws JSONException, which makes sendEvent return false.
            property.put(VALUE_KEY, new JSONObject(ppfMap.get(key)));
            property.put(TIME_KEY, getISOTime(date));
            // Uncertainty is always reported as zero.
            property.put(UNCERTAINTY_KEY, 0);
            properties.put(property);
        }

        return properties;
    }

    protected String getISOTime(Date date){
        // A new formatter is made on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The literal 'Z' is correct only because the zone is forced to UTC. A time of
        // 14:05:09.007 UTC formats its time part as T14:05:09.007Z.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }
}
