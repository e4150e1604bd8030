/*
 * A job holds the event type, the status it reports and the finished message. sendEvent posts the
 * message with the current token and maps the HTTP answer to one of four outcomes: delivered,
 * rebuilt, retried or dropped. Retries go back through the event manager's queue with a growing
 * delay. A token change rebuilds the event through the builders instead of resending this message.
 * The retry count lives in the job, so a re-enqueued job keeps counting.
 */
package com.amazon.alexa.vsk.clientlib.internal.gateway;

import com.amazon.alexa.vsk.clientlib.AlexaClientManager;
import com.amazon.alexa.vsk.clientlib.internal.auth.AuthManager;
import com.amazon.alexa.vsk.clientlib.internal.eventbuilder.AlexaClientDiscoveryEvent;
import com.amazon.alexa.vsk.clientlib.internal.eventbuilder.AlexaClientPropertyChangedEvent;
import com.amazon.alexa.vsk.clientlib.internal.eventmanager.AlexaClientDiscoveryEventManager;
import com.amazon.alexa.vsk.clientlib.internal.eventmanager.AlexaClientEventManager;
import com.amazon.alexa.vsk.clientlib.internal.property.AlexaClientEventProperty;
import com.amazon.alexa.vsk.clientlib.internal.util.EventType;
import com.amazon.alexa.vsk.clientlib.internal.util.HttpUtils;
import com.amazon.alexa.vsk.clientlib.internal.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One event message on its way to the event gateway. The event manager's delivery thread calls
 * sendEvent; a failed post is retried, rebuilt or dropped here according to the answer.
 */
public class AlexaClientEventPostJob {
    private static final String TAG = "AlexaClientEventPostJob";

    /**
     * Base step of the linear backoff: the nth retry waits n times this many milliseconds.
     */
    private static final long RETRY_DELAY = 5000;
    /**
     * The backoff cap, reached at the twelfth retry (12 × 5000 = 60000 ms); every later retry also
     * waits 60000 ms.
     */
    private static final long MAX_RETRY_DELAY = 60000;

    private final EventType eventType;
    private final boolean statusValue;
    private final String message;
    private final AlexaClientEventManager eventManager;
    private final AlexaClientDiscoveryEventManager discoveryEventManager;
    private final AlexaClientPropertyChangedEvent propertyChangedEvent;
    private final AlexaClientDiscoveryEvent discoveryEvent;
    /**
     * Volatile, so a cancel made on another thread is seen at the job's next attempt.
     */
    private volatile boolean cancelled;
    /**
     * Counts only retriable failures; it is never reset, and retrying does not end after any
     * number of tries.
     */
    private int retries;

    public AlexaClientEventPostJob(EventType eventType, boolean statusValue, String message,
                                   AlexaClientEventManager eventManager,
                                   AlexaClientDiscoveryEventManager discoveryEventManager,
                                   AlexaClientPropertyChangedEvent propertyChangedEvent,
                                   AlexaClientDiscoveryEvent discoveryEvent) {
        this.eventType = eventType;
        this.statusValue = statusValue;
        this.message = message;
        this.eventManager = eventManager;
        this.discoveryEventManager = discoveryEventManager;
        this.propertyChangedEvent = propertyChangedEvent;
        this.discoveryEvent = discoveryEvent;
    }

    public EventType getEventType() {
        return eventType;
    }

    public boolean getStatusValue() {
        return statusValue;
    }

    public boolean isDiscoveryEvent() {
        return EventType.EVENT_TYPE_DISCOVERY.equals(eventType);
    }

    /** A cancelled job, replaced by a newer one, is not posted. */
    public void cancel() {
        cancelled = true;
    }

    /** True when the status this job reports has since taken another value. */
    public boolean isStatusValueChanged() {
        AlexaClientEventProperty property = eventManager.getEventProperty(eventType);
        // A missing property counts as unchanged. Example: a job made for true while the property
        // now holds false returns true.
        return property != null && property.getValue() != statusValue;
    }

    /**
     * Posts the message. A 2xx answer delivers it (a delivered discovery is recorded). On 401/403 the
     * token is refreshed and, if it changed, the event is built again, since its message carries
     * the token. A network error, 429 or 5xx is retried later; any other answer drops the event,
     * and a dropped discovery is sent again at the next status change.
     *
     * @return true if the gateway accepted the event
     */
    public boolean sendEvent(String eventGatewayUrl) {
        // Checked once at the start, so a cancel that arrives during the post does not stop it.
        if (cancelled) {
            Log.i(TAG, "Event replaced by a newer one: " + eventType);
            return false;
        }
        AuthManager authManager = AlexaClientManager.getSharedInstance().getAuthManager();
        // Kept so it can be compared with the token after a refresh.
        String accessToken = authManager.getAccessToken();
        // Blocks the calling thread until an answer, an error or a timeout.
        int responseCode = post(eventGatewayUrl, accessToken);
        Log.i(TAG, "Event:" + eventType + ", StatusValue:" + statusValue + ", HTTP StatusCode:" + responseCode);

        if (responseCode >= 200 && responseCode < 300) {
            // Only discoveries record delivery; property events need nothing more.
            if (isDiscoveryEvent()) {
                discoveryEventManager.setDiscoveryEventSentToAlexa();
            }
            return true;
        }
        // All three must hold: an auth failure, a refresh that started, and a token different from
        // the one just used. The same token would fail again, so that case falls through the
        // remaining branches to the drop path.
        if ((responseCode == 401 || responseCode == 403) && authManager.refreshAccessToken()
                && !authManager.getAccessToken().equals(accessToken)) {
            sendAgainWithNewToken();
        } else if (responseCode == -1 || responseCode == 429 || responseCode >= 500) {
            // post returns -1 for a network failure; 429 and 5xx are answers that may succeed on a
            // later try.
            retries++;
            // Example: the first retry waits 5000 ms, the third 15000 ms, and from the twelfth on
            // 60000 ms.
            eventManager.enqueueForNextDelivery(this, Math.min(retries * RETRY_DELAY, MAX_RETRY_DELAY));
        } else if (isDiscoveryEvent()) {
            // Reached by every other answer, including a 401 or 403 whose refresh gave no new
            // token.
            eventManager.setToSendDiscoveryAgain();
        }
        // Also false for a job handed back for retry or rebuilt, so the return value cannot tell
        // these cases apart from a drop.
        return false;
    }

    /** UI state is not rebuilt: the application's next state goes with the new token. */
    private void sendAgainWithNewToken() {
        // Read first because a property event is rebuilt from the property's current value, not
        // from this job's statusValue.
        AlexaClientEventProperty property = eventManager.getEventProperty(eventType);
        if (isDiscoveryEvent()) {
            discoveryEvent.sendEvent();
        } else if (property != null) {
            propertyChangedEvent.sendEvent(property);
        }
    }

    /** @return the HTTP status, or -1 if no answer came */
    private int post(String eventGatewayUrl, String accessToken) {
        // Declared outside the try so that finally can disconnect it on every path.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(eventGatewayUrl).openConnection();
            // A timeout surfaces as an IOException and is therefore returned as -1.
            HttpUtils.setDefaultConnectionTimeout(connection);
            HttpUtils.setAuthorizationHeader(connection, accessToken);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // try-with-resources closes the body before the response is read.
            try (OutputStream body = connection.getOutputStream()) {
                body.write(message.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode returns -1 for an answer that is not valid HTTP, which then counts
            // as a network failure.
            return connection.getResponseCode();
        } catch (IOException e) {
            Log.e(TAG, "Failed to post Event:" + eventType + ", " + e);
            return -1;
        } finally {
            // Releases the connection on success, error status and exception alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
