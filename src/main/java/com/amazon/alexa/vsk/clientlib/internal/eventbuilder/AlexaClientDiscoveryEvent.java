/*
 * Builds a JSON Alexa.Discovery response describing this app on this device as a single endpoint,
 * and hands it to the shared client manager's event manager for sending. sendEvent first checks a
 * testing skip flag and whether the shared AlexaClientManager has an application context, then
 * getMessage nests the header and payload under "event". The endpoint ID, its validation and the
 * app name and package come from the injected client event manager. The token, skill ID, stage,
 * device serial and capabilities come from the shared AlexaClientManager. An invalid endpoint ID
 * aborts the build with IllegalArgumentException, which sendEvent turns into a false return.
 */
package com.amazon.alexa.vsk.clientlib.internal.eventbuilder;

import android.os.Build;

import com.amazon.alexa.vsk.clientlib.AlexaClientManager;
import com.amazon.alexa.vsk.clientlib.internal.eventmanager.AlexaClientDiscoveryEventManager;
import com.amazon.alexa.vsk.clientlib.internal.eventmanager.AlexaClientEventManager;
import com.amazon.alexa.vsk.clientlib.internal.util.DeviceType;
import com.amazon.alexa.vsk.clientlib.internal.util.EventType;
import com.amazon.alexa.vsk.clientlib.internal.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that builds Discovery event.
 */
public final class AlexaClientDiscoveryEvent {
    private static final String TAG = AlexaClientDiscoveryEvent.class.getSimpleName();

    private static final String ENDPOINT_DESCRIPTION = "Auto paired by Alexa VSK client library on Fire TV";
    private static final String FRIENDLY_NAME_PREFIX = "Alexa VSK at ";
    /**
     * Sole entry in the endpoint's displayCategories array.
     */
    private static final String KENOBI_DISPLAY_CATEGORY = "APPLICATION";

    /**
     * Used here only for its testing flag that skips sending.
     */
    private AlexaClientDiscoveryEventManager alexaClientDiscoveryEventManager;

    /**
     * Supplies the endpoint ID and its validity check, plus the app name and package placed in the
     * cookie.
     */
    private AlexaClientEventManager alexaClientEventManager;

    /**
     * Creates a new AlexaClientDiscoveryEvent with the specified managers.
     * @param alexaClientDiscoveryEventManager EventManager with discovery-specific discovery state
     *                                         initialized.
     * @param alexaClientEventManager EventManager with client-specific state initialized.
     */
    public AlexaClientDiscoveryEvent(AlexaClientDiscoveryEventManager alexaClientDiscoveryEventManager,
                                     AlexaClientEventManager alexaClientEventManager) {
        this.alexaClientDiscoveryEventManager = alexaClientDiscoveryEventManager;
        this.alexaClientEventManager = alexaClientEventManager;
    }

    /**
     * Sends a Discovery event.
     * @return Boolean indicating success or failure. Use the logs for the failure reason.
     */
    public boolean sendEvent() {
        // The testing skip and the uninitialized case both return true, so a caller sees success
        // even though nothing was sent. False comes only from a failed build or from sendMessage.
        if (alexaClientDiscoveryEventManager.isSkipDiscoveryEventForTesting()) {
            return true;
        }

        AlexaClientManager manager = AlexaClientManager.getSharedInstance();
        if (manager.getApplicationContext() == null) {
            Log.w(TAG, "VSK Client Library has not been initialized. Suppressing Discovery event.");
            return true;
        }

        Log.i(TAG, "Posting Discovery event.");
        String discoveryEventMessage;
        try {
            // IllegalArgumentException reaches here from getEndpoint through getPayload.
            // JSONException is already handled inside getMessage.
            discoveryEventMessage = getMessage();
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Failed to generate event: " + ex.getMessage());
            return false;
        }

        // Sends through the shared manager's event manager, not through either injected manager.
        return manager.getEventManager().sendMessage(EventType.EVENT_TYPE_DISCOVERY, discoveryEventMessage);
    }

    private String getMessage() {
        JSONObject message = new JSONObject();
        JSONObject discoveryEvent = new JSONObject();

        try {
            discoveryEvent.put("header", getHeader());
            discoveryEvent.put("payload", getPayload());
            message.put("event", discoveryEvent);
            // The argument 2 pretty-prints with two spaces of indent per nesting level.
            return message.toString(2);
        } catch (JSONException ex) {
            Log.i(TAG, "JSONException while creating Discovery event.", ex);
            return null;
        }
    }

    private static JSONObject getHeader() throws JSONException {
        JSONObject header = new JSONObject();
        header.put("namespace", "Alexa.Discovery");
        header.put("name", "Discover.Response");
        header.put("payloadVersion", "3");
        // A new message ID is generated on each getHeader call, so each built event gets its own.
        header.put("messageId", AlexaClientEventManager.generateMessageId());

        return header;
    }

    private JSONObject getPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        JSONArray endpointArray = new JSONArray();
        // The endpoints array always holds exactly one endpoint: this app on this device.
        endpointArray.put(getEndpoint());
        payload.put("endpoints", endpointArray);
        // Scope values are read from the shared manager when the message is built, so the current
        // access token is used.
        payload.put("scope", getScope());
        return payload;
    }

    private static JSONObject getScope() throws JSONException {
        AlexaClientManager manager = AlexaClientManager.getSharedInstance();
        JSONObject scope = new JSONObject();
        scope.put("type", "BearerTokenWithSkillInformation");
        scope.put("token", manager.getAuthManager().getAccessToken());
        scope.put("skillId", manager.getSkillId());
        scope.put("skillStage", manager.getSkillStage());
        return scope;
    }

    private JSONObject getEndpoint() throws JSONException, IllegalArgumentException{
        JSONObject endpoint = new JSONObject();

        String endpointId = alexaClientEventManager.getEndpointId();

        // On failure the exception propagates out of getMessage and sendEvent returns false
        // without sending anything.
        if (!alexaClientEventManager.isValidEndpointId(endpointId)) {
            throw new IllegalArgumentException("Invalid EndpointId");
        }

        AlexaClientManager.getSharedInstance();
        endpoint.put("endpointId", endpointId);
        endpoint.put("manufacturerName", Build.MANUFACTURER);
        // The device serial is appended to the prefix; a serial "X" gives "Alexa VSK at X". The
        // same serial is reused as the cookie's deviceId.
        endpoint.put("friendlyName", FRIENDLY_NAME_PREFIX + AlexaClientManager.getDsn());
        endpoint.put("description", ENDPOINT_DESCRIPTION);

        JSONArray displayCategories = new JSONArray();
        displayCategories.put(KENOBI_DISPLAY_CATEGORY);
        endpoint.put("displayCategories", displayCategories);

        JSONObject cookie = new JSONObject();
        cookie.put("appName", alexaClientEventManager.getApplicationName());
        cookie.put("appPackageName", alexaClientEventManager.getPackageName());
        cookie.put("deviceId", AlexaClientManager.getDsn());
        cookie.put("deviceType", getDeviceType());
        cookie.put("applicationInstanceId", AlexaClientManager.getSharedInstance().getApplicationInstanceId());
        // The library version is a fixed literal sent in every discovery cookie.
        cookie.put("VSKClientVersion", "1.5.0");
        endpoint.put("cookie", cookie);

        // Capabilities are added into the same endpoint object after the base fields have been
        // set.
        AlexaClientManager.getSharedInstance().addCapabilities(endpoint); // Add capability properties

        return endpoint;
    }

    /**
     * Returns the canonical device type for this device. If the result of
     * {@link Build#DEVICE} for this device is recognized, then the
     * corresponding {@link DeviceType} canonical name is returned. If it is not,
     * then {@link Build#DEVICE} is returned raw.
     * @return A String containing the device's type.
     */
    public static String getDeviceType() {
        String productDeviceType = android.os.Build.DEVICE;
        // fromString returning null is what marks the device as unrecognized, which keeps the raw
        // Build.DEVICE value.
        DeviceType DType = DeviceType.fromString(productDeviceType);
        if (DType != null) {
            productDeviceType = DType.getDeviceTypeName();
        }
        return productDeviceType;
    }
}
