/*
 * Builds the JSON text of an Alexa ChangeReport. It has a "context" carrying reported properties
 * and an "event" with a header, an endpoint with its scope, and a payload whose change lists the
 * changed properties under a fixed cause. getMessage is the entry point that the property and UI
 * event classes call; each protected builder returns one section. Endpoint ID and validation come
 * from the injected client event manager, and the scope token and skill info come from the shared
 * AlexaClientManager. A JSONException makes getMessage return null, while an invalid endpoint ID
 * throws IllegalArgumentException out of it.
 */
package com.amazon.alexa.vsk.clientlib.internal.eventbuilder;

import com.amazon.alexa.vsk.clientlib.AlexaClientManager;
import com.amazon.alexa.vsk.clientlib.internal.eventmanager.AlexaClientEventManager;
import com.amazon.alexa.vsk.clientlib.internal.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that builds StatusChanged event.
 */
public class AlexaClientStateChangedEvent {
    private static final String TAG = AlexaClientStateChangedEvent.class.getSimpleName();

    /**
     * Every change report built here gives this same cause type.
     */
    private static final String CAUSE_TYPE = "APP_INTERACTION";

    private AlexaClientEventManager alexaClientEventManager;

    /**
     * Creates a new AlexaClientStateChangedEvent with the specified manager.
     * @param alexaClientEventManager EventManager with client-specific state initialized.
     */
    public AlexaClientStateChangedEvent(AlexaClientEventManager alexaClientEventManager) {
        this.alexaClientEventManager = alexaClientEventManager;
    }

    protected JSONObject getContext(JSONArray properties) throws JSONException {
        JSONObject context = new JSONObject();
        // A null array is replaced by an empty one so the "properties" key is always present,
        // since org.json's put with a null value removes the key.
        context.put("properties", properties == null ? new JSONArray() : properties);
        return context;
    }

    protected JSONObject getHeader() throws JSONException {
        JSONObject header = new JSONObject();
        // Generated fresh on each call, so each report gets its own message ID.
        header.put("messageId", AlexaClientEventManager.generateMessageId());
        header.put("namespace", "Alexa");
        header.put("name", "ChangeReport");
        header.put("payloadVersion", "3");
        return header;
    }

    protected JSONObject getEndpoint() throws JSONException, IllegalArgumentException {
        JSONObject endpoint = new JSONObject();

        String endpointId = alexaClientEventManager.getEndpointId();

        // getMessage catches only JSONException, so this exception reaches the caller, which
        // treats it as a failed build.
        if (!alexaClientEventManager.isValidEndpointId(endpointId)) {
            throw new IllegalArgumentException("Invalid EndpointId");
        }

        // Unlike the discovery event, where scope sits in the payload, here scope is nested inside
        // the endpoint.
        endpoint.put("scope", getScope());
        endpoint.put("endpointId", endpointId);
        return endpoint;
    }

    protected JSONObject getScope() throws JSONException {
        AlexaClientManager manager = AlexaClientManager.getSharedInstance();
        JSONObject scope = new JSONObject();
        scope.put("type", "BearerTokenWithSkillInformation");
        scope.put("token", manager.getAuthManager().getAccessToken());
        scope.put("skillId", manager.getSkillId());
        scope.put("skillStage", manager.getSkillStage());
        return scope;
    }

    protected JSONObject getPayload(JSONArray properties) throws JSONException {
        JSONObject payload = new JSONObject();
        JSONObject change = new JSONObject();
        JSONObject cause = new JSONObject();

        cause.put("type", CAUSE_TYPE);
        change.put("cause", cause);
        // Same null-to-empty-array rule as getContext, so change.properties is always present.
        change.put("properties", properties == null ? new JSONArray() : properties);
        payload.put("change", change);
        return payload;
    }

    protected JSONObject getEvent(JSONArray properties) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("header", getHeader());
        // Header is built before the endpoint, so an invalid endpoint ID still costs a generated
        // message ID but returns nothing.
        event.put("endpoint", getEndpoint());
        event.put("payload", getPayload(properties));
        return event;
    }

    protected String getMessage(JSONArray contextProperties, JSONArray properties) {
        JSONObject message = new JSONObject();

        try {
            message.put("context", getContext(contextProperties));
            message.put("event", getEvent(properties));
            return message.toString(2);
        } catch (JSONException ex) {
            // The caller receives null in place of the message text.
            Log.i(TAG, "JSONException while creating state event.", ex);
            return null;
        }
    }
}
