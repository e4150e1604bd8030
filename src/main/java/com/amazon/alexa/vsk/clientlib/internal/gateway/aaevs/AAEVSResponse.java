package com.amazon.alexa.vsk.clientlib.internal.gateway.aaevs;

import com.amazon.alexa.vsk.clientlib.internal.util.EventType;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Response from the AAEVS
 */
public class AAEVSResponse {

    /**
     * A real TTL can never be Long.MIN_VALUE, so that value alone marks "no expiration"; the
     * gateway relies on the same value when the header is missing.
     */
    static final long NO_EXPIRATION_SET = Long.MIN_VALUE;

    private final int responseCode;

    private final List<String> endpoints;

    private final long ttl;

    private final String errorMessage;

    private final List<EventType> blockedEvents;

    /**
     * AAEVS Response for Failure Scenario
     * @param responseCode HTTP Response Code
     */
    public AAEVSResponse(int responseCode) {
        this.responseCode = responseCode;
        this.endpoints = Collections.emptyList();
        this.ttl = NO_EXPIRATION_SET;
        this.errorMessage = "";
        this.blockedEvents = Collections.emptyList();
    }

    /**
     * AAEVS Response
     * @param responseCode HTTP Response Code
     * @param endpoints, list of endpoints
     * @param ttl, Time to live (time until expiry)
     * @param errorMessage Error message
     * @param blockedEvents List of blockedEvents
     */
    public AAEVSResponse(final int responseCode, @Nonnull final List<String> endpoints, final long ttl,
                         @Nonnull final String errorMessage, @Nonnull final List<EventType> blockedEvents) {
        this.responseCode = responseCode;
        // Lists are stored as given, not copied, so later changes by the caller show through these
        // getters.
        this.endpoints = endpoints;
        this.ttl = ttl;
        this.errorMessage = errorMessage;
        this.blockedEvents = blockedEvents;
    }

    /**
     * Get the response code from the request
     *
     * @return response code
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Get the AlexaApiEndpoints from the response
     *
     * @return endpoints
     */
    @Nonnull
    public List<String> getAlexaApiEndpoints() {
        return endpoints;
    }

    /**
     * Get the time to live (time until expiry)
     *
     * @return time to live
     */
    public long getTimeToLive() {
        return ttl;
    }

    /**
     * Whether the TTL is set or not
     *
     * @return true if TTL is set, false otherwise
     */
    public boolean isTimeToLiveSet() {
        // Check this before getTimeToLive, whose raw value is Long.MIN_VALUE when unset.
        return ttl != NO_EXPIRATION_SET;
    }

    /**
     * Get the error message
     *
     * @return message
     */
    @Nonnull
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Get the blocked events
     *
     * @return list of blocked events
     */
    public List<EventType> getBlockedEvents() {
        return blockedEvents;
    }
}
