package com.amazon.alexa.vsk.clientlib.internal.endpoint;

import com.amazon.alexa.vsk.clientlib.internal.util.EventType;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Holds the result of an endpoint lookup: an endpoint (possibly null), a retry delay in
 * milliseconds, a realm-change flag, and the blocked events.
 */
public class AlexaApiEndpointResult {
    private final AlexaApiEndpoint endpoint;
    private final long retryAfter;
    private final boolean realmDidChange;
    private final List<EventType> blockedEvents;
    
    AlexaApiEndpointResult(AlexaApiEndpoint endpoint, long retryAfter, boolean realmDidChange, List<EventType> blockedEvents) {
        this.endpoint = endpoint;
        this.retryAfter = retryAfter;
        this.realmDidChange = realmDidChange;
        this.blockedEvents = blockedEvents;
    }
    
    @Nullable
    public AlexaApiEndpoint getAlexaApiEndpoint() { return endpoint; }
    
    /**
     * A value of 0 means no retry is needed. A positive value is the delay before calling again,
     * and comes with a null endpoint.
     */
    public long getRetryAfter() { return retryAfter; }
    
    /**
     * Checks if the endpoint that was returned is of a different realm than the endpoint that was requested
     * @return True if the endpoint that was returned was of a different realm than the endpoint that was passed in.
     * False otherwise.
     */
    public boolean didRealmChange() { return realmDidChange; }
    
    /**
     * May come from the cached config or from a fresh AAEVS response, depending on which path
     * produced this result.
     */
    public List<EventType> getBlockedEvents() { return blockedEvents; }
}
