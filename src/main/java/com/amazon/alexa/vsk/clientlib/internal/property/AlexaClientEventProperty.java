package com.amazon.alexa.vsk.clientlib.internal.property;

import com.amazon.alexa.vsk.clientlib.internal.util.EventType;
import com.amazon.alexa.vsk.clientlib.internal.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A boolean property tracked with the time of its last change, serialised in the Alexa.Application
 * namespace.
 */
public final class AlexaClientEventProperty {
    private static final String TAG = AlexaClientEventProperty.class.getSimpleName();

    final String name;
    boolean value;
    String timeOfSample;

    //default namespace for AlexaClientEvents
    static final String NAMESPACE = "Alexa.Application";

    public final EventType eventType;

    public AlexaClientEventProperty(String name, boolean value, EventType eventType) {
        this.name = name;
        this.value = value;
        // The sample time is set at creation and is refreshed only when setValue actually changes
        // the value.
        this.timeOfSample = getNowAsISO();
        this.eventType = eventType;
    }

    /**
     * Set the value of the property and returns the change result.
     * @param value new property value
     * @return boolean indicates whether the property is changed.
     */
    public boolean setValue(boolean value) {
        // Setting the same value again leaves timeOfSample untouched and returns false, so callers
        // can skip sending unchanged state.
        if (this.value != value) {
            Log.i(TAG, name + " property is changed from " + this.value + " to " + value);
            this.value = value;
            timeOfSample = getNowAsISO();
            return true;
        }
        return false;
    }

    /**
     * Get property value
     * @return property value
     */
    public boolean getValue() {
        return value;
    }

    /**
     * Get JSON representation of the property
     * @return JSONObject
     */
    public JSONObject getJsonProperty() throws JSONException {
        JSONObject property = new JSONObject();
        property.put("namespace", NAMESPACE);
        property.put("name", name);
        // The value goes out as the strings "True" or "False", not a JSON boolean.
        property.put("value", value?"True":"False");
        return property;
    }

    /**
     * Placed the JSON Representation of the property to the JSONArray
     * @param array JSONArray to receive the property
     * @throws JSONException
     */
    public void addJsonProperty(JSONArray array) throws JSONException {
        JSONObject property = new JSONObject();
        property.put("namespace", NAMESPACE);
        property.put("name", name);
        property.put("value", value?"True":"False");
        property.put("timeOfSample", timeOfSample);
        property.put("uncertaintyInMilliseconds", 0);

        array.put(property);
    }

    /**
     * Get Now as ISO date
     * @return current UTC time as ISO string
     */
    private static String getNowAsISO() {
        final TimeZone tz = TimeZone.getTimeZone("UTC");
        // A new formatter is built per call since SimpleDateFormat is not thread-safe. The single
        // "S" prints milliseconds without padding, so 7 ms gives ".7" and 70 ms gives ".70".
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        final String nowAsISO = df.format(new Date());
        return nowAsISO;
    }

}
