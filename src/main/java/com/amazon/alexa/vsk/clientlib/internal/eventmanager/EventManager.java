/*
 * Offers two send forms: one for messages without a status, and one that ties a message to the
 * status value it reports. Visibility changes arrive from the activity lifecycle callbacks.
 */
package com.amazon.alexa.vsk.clientlib.internal.eventmanager;

import com.amazon.alexa.vsk.clientlib.internal.util.EventType;

/**
 * Queues the library's events for delivery and follows the states that trigger them.
 */
public interface EventManager {

    boolean sendMessage(EventType eventType, String message);

    /**
     * @param statusValue the status value the message reports, so that a job whose status changed
     *                    meanwhile is dropped rather than retried
     */
    boolean sendMessage(EventType eventType, boolean statusValue, String message);

    void onAuthCompleted();

    /**
     * Visible is true while at least one activity is started.
     */
    void onVisibilityChanged(boolean isVisible);

    void reset();
}
