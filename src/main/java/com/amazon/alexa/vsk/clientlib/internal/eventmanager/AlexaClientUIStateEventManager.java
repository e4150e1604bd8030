/*
 * The post timestamp is written by whoever posts a UI state and read by whoever decides when the
 * next one may go. The field is volatile, so a write from one thread is visible to the other.
 */
package com.amazon.alexa.vsk.clientlib.internal.eventmanager;

import com.amazon.alexa.vsk.clientlib.internal.eventbuilder.AlexaClientUIStateChangedEvent;

import java.util.Map;

/**
 * Sends the UI state the application sets and paces its delivery: the event manager keeps at least
 * the consistency delay between two posted UI states.
 */
public class AlexaClientUIStateEventManager {

    private static final long CONSISTENCY_DELAY_IN_MILLIS = 2000;

    private final AlexaClientUIStateChangedEvent uiStateChangedEvent;
    private volatile long timeOfLastPost;

    public AlexaClientUIStateEventManager(AlexaClientUIStateChangedEvent uiStateChangedEvent) {
        this.uiStateChangedEvent = uiStateChangedEvent;
    }

    /**
     * A newer state replaces one that is still waiting (see AlexaClientEventManager.sendMessage).
     */
    public void queueUIStateEvent(Map<String, String> uiState) {
        // Hands the map straight to the event builder; no pacing happens here.
        uiStateChangedEvent.sendEvent(uiState);
    }

    public long getTimeOfLastPost() {
        return timeOfLastPost;
    }

    public long getConsistencyDelayInMillis() {
        return CONSISTENCY_DELAY_IN_MILLIS;
    }

    /**
     * Stored as given, with no check that the time moves forward.
     */
    public void updateLastPostTimestamp(long timeOfLastPost) {
        this.timeOfLastPost = timeOfLastPost;
    }
}
