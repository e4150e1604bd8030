/*
 * Names the kinds of event the library posts, from discovery and status reports to UI state
 * changes.
 */
package com.amazon.alexa.vsk.clientlib.internal.util;

/**
 * The events the library posts. The endpoint look-up names blocked events by these constant names.
 */
public enum EventType {
    EVENT_TYPE_DISCOVERY,
    EVENT_TYPE_STATUS_DOWN_CHANNEL_READY,
    EVENT_TYPE_STATUS_ALEXA_ENABLED,
    EVENT_TYPE_STATUS_VISIBILITY,
    EVENT_TYPE_UI_STATE_CHANGE
}
