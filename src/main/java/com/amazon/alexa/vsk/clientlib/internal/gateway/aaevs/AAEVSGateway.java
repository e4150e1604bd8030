package com.amazon.alexa.vsk.clientlib.internal.gateway.aaevs;

import com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers.AlexaClientStringUtils;
import com.amazon.alexa.vsk.clientlib.internal.util.EventType;
import com.amazon.alexa.vsk.clientlib.internal.util.HttpUtils;
import com.amazon.alexa.vsk.clientlib.internal.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * helper class to retrieve AlexaApiEndpoint from AAEVS
 */
public class AAEVSGateway {

    private static final String TAG = "AAEVSGateway";
    private static final String AAEVS_ENDPOINTS_KEY = "endpoints";
    private static final String AAEVS_MESSAGE_KEY = "message";
    private static final String AAEVS_BLOCKED_EVENTS = "blockedEvents";
    private static final String ENDPOINT_EXPIRES_AFTER_HEADER = "xamzn-endpoints-expires-after";

    /**
     * Retrieve the AlexaApiEndpoint
     *
     * @param aaevsRequest request to retrieve access to the AAEVS
     */
    @Nullable
    public AAEVSResponse alexaApiEndpoint(@Nonnull final AAEVSRequest aaevsRequest) {

        final String url = aaevsRequest.getAAEVSUrl();
        InputStream inputStream = null;
        AAEVSResponse alexaEndpoints = null;
        HttpURLConnection connection = null;
        // Stays -1 unless getResponseCode returned, so after the try it tells "server answered"
        // apart from "no HTTP exchange at all".
        int responseCode = -1;

        try {

            connection = (HttpURLConnection) new URL(url).openConnection();
            HttpUtils.setDefaultConnectionTimeout(connection);
            HttpUtils.setAuthorizationHeader(connection, aaevsRequest.getLwaToken());
            connection.connect();
            // Read before getInputStream, which throws IOException for 4xx/5xx statuses; the catch
            // below then still knows the status.
            responseCode = connection.getResponseCode();
            String expiresAfter = connection.getHeaderField(ENDPOINT_EXPIRES_AFTER_HEADER);
            inputStream = connection.getInputStream();
            String response = HttpUtils.readResponse(inputStream);
            Log.i(TAG, "HTTP StatusCode:" + responseCode + ", expires after: " + expiresAfter + ", Response Message: " + response);
            alexaEndpoints = parseAAEVSResponse(response, responseCode, expiresAfter);

        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: URL=" + url);
        } catch (ProtocolException e) {
            Log.e(TAG, "ProtocolException while interfacing with server: " + url);
        } catch (IOException e) {
            // An IOException can come from connect, before any status is known; responseCode is
            // then still -1 and the parsed result is stamped with -1.
            try {
                // the error body may still carry a parsable AAEVS response
                inputStream = connection.getErrorStream();
                if (inputStream != null) {
                    final String response = HttpUtils.readResponse(inputStream);
                    // The expiry header is not passed here, so an error-body response always comes
                    // back with no TTL set.
                    alexaEndpoints = parseAAEVSResponse(response, responseCode, "");
                }
            } catch (IOException e1) {
                Log.e(TAG, "Error reading response from AAEVS");
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error closing input stream from AAEVS");
                }
            }
        }

        // Three outcomes: a parsed response, a bare status-code response when only the body
        // failed, or null when no status was ever received.
        if (alexaEndpoints != null) {
            return alexaEndpoints;
        }

        if (responseCode != -1) {
            return new AAEVSResponse(responseCode);
        }

        return null;
    }

    /**
     * Parse the AAEVS response
     *
     * @param response        json response
     * @param statusCode HTTP Status Code
     * @param expiryTime expiry time of the endpoints as unparsed String
     * @return AAEVSResponse
     */
    private AAEVSResponse parseAAEVSResponse(final String response, final int statusCode, final String expiryTime) {
        try {
            final JSONObject jsonObject = new JSONObject(response);

            final List<String> alexaApiEndpoint = getEndpointsFromResponse(jsonObject);

            // Only logged: an OK response without endpoints is still returned, so callers must
            // check for an empty endpoint list.
            if (alexaApiEndpoint.isEmpty() && statusCode == 200) {
                Log.e(TAG, "Got back OK response from AAEVS, however response had no endpoints!");
            }

            // optString yields an empty string when the key is absent, which keeps the @Nonnull
            // contract of AAEVSResponse.
            final String message = jsonObject.optString(AAEVS_MESSAGE_KEY);

            final long endpointExpiryTime = getExpiresAfterFromHeader(expiryTime);

            final List<EventType> blockedEvents = getBlockedEventsFromResponse(jsonObject);

            // A JSONException anywhere above drops the whole body, including endpoints already
            // parsed, and keeps only the status code.
            return new AAEVSResponse(statusCode, alexaApiEndpoint, endpointExpiryTime, message, blockedEvents);

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing AAEVS response!", e);
            return new AAEVSResponse(statusCode);
        }
    }

    /**
     * Parse the endpoints from the json response
     *
     * @param jsonObject json object from response
     * @return a list of endpoints
     */
    private List<String> getEndpointsFromResponse(JSONObject jsonObject) {
        Log.i(TAG, "parsing api endpoints from response.");
        final JSONArray endpoints = jsonObject.optJSONArray(AAEVS_ENDPOINTS_KEY);
        final List<String> endpointsList = new ArrayList<>(3);
        if (endpoints != null) {
            for (int i = 0; i < endpoints.length(); ++i) {
                String apiEndpoint = endpoints.optString(i);
                if (!AlexaClientStringUtils.isEmpty(apiEndpoint)) {
                    endpointsList.add("https://" + apiEndpoint);
                }
            }
        }
        return endpointsList;
    }

    /**
     * Parse the endpoint expiry time from the header
     *
     * @param expiresAfterHeaderString raw value of the expires-after header
     * @return expiry time; Long.MIN_VALUE when it cannot be parsed from the header
     */
    private long getExpiresAfterFromHeader(String expiresAfterHeaderString) {
        // Long.MIN_VALUE equals AAEVSResponse.NO_EXPIRATION_SET, so a missing or unparsable header
        // reads as "TTL not set"; the two values must stay equal.
        long endpointsExpiresAfter = Long.MIN_VALUE;
        try {
            if (!AlexaClientStringUtils.isEmpty(expiresAfterHeaderString)) {
                // A header of "3600" gives 3600; the value is kept unscaled and its unit is left
                // to the reader of the TTL.
                endpointsExpiresAfter = Long.parseLong(expiresAfterHeaderString);
            }
        } catch (NumberFormatException ex) {
            Log.e(TAG, "Failed to parse endpoint expires-after time from AAEVS response: " +
                    expiresAfterHeaderString, ex);
        }

        return endpointsExpiresAfter;
    }

    /**
     * Parse the Blocked events
     *
     * @param jsonObject json object from response
     * @return a list of blocked events
     */
    private List<EventType> getBlockedEventsFromResponse(JSONObject jsonObject) {
        Log.i(TAG, "parsing blocked events from response.");
        final JSONArray blockedEvents = jsonObject.optJSONArray(AAEVS_BLOCKED_EVENTS);
        final List<EventType> blockedEventsList = new ArrayList<>();
        if (blockedEvents != null) {
            for (int i = 0; i < blockedEvents.length(); ++i) {
                // A name not in EventType (or a non-string entry) is skipped: thrown, it would end
                // the thread that delivers the events.
                try {
                    blockedEventsList.add(EventType.valueOf(blockedEvents.optString(i)));
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Unknown blocked event ignored: " + blockedEvents.optString(i));
                }
            }
        }
        return blockedEventsList;
    }
}
