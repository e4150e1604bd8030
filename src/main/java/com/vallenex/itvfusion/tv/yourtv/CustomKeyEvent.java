/*
 * Extends Android's KeyEvent with one extra integer, originalEventKey, which callers can set after
 * construction. Each constructor passes its arguments unchanged to the matching KeyEvent
 * constructor and then sets the extra value to -1, so -1 means nothing has been set.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.view.KeyEvent;

public class CustomKeyEvent extends KeyEvent {
    /**
     * This value stays -1 until setOriginalEventKey is called; the inherited KeyEvent fields never
     * change it.
     */
    private int originalEventKey;

    public CustomKeyEvent(int action, int code) {
        super(action, code);
        originalEventKey = -1;
    }

    public CustomKeyEvent(long downTime, long eventTime, int action, int code, int repeat) {
        super(downTime, eventTime, action, code, repeat);
        originalEventKey = -1;
    }

    public CustomKeyEvent(long downTime, long eventTime, int action, int code, int repeat, int metaState) {
        super(downTime, eventTime, action, code, repeat, metaState);
        originalEventKey = -1;
    }

    public CustomKeyEvent(long downTime, long eventTime, int action, int code, int repeat, int metaState, int device, int scanCode) {
        super(downTime, eventTime, action, code, repeat, metaState, device, scanCode);
        originalEventKey = -1;
    }

    public CustomKeyEvent(long downTime, long eventTime, int action, int code, int repeat, int metaState, int device, int scanCode, int flags) {
        super(downTime, eventTime, action, code, repeat, metaState, device, scanCode, flags);
        originalEventKey = -1;
    }

    public CustomKeyEvent(long downTime, long eventTime, int action, int code, int repeat, int metaState, int device, int scanCode, int flags, int source) {
        super(downTime, eventTime, action, code, repeat, metaState, device, scanCode, flags, source);
        originalEventKey = -1;
    }

    /**
     * This builds a multiple-character event from a string, as KeyEvent does; the extra value
     * still starts at -1.
     */
    public CustomKeyEvent(long time, String characters, int device, int flags) {
        super(time, characters, device, flags);
        originalEventKey = -1;
    }

    /**
     * Copying another event, even a CustomKeyEvent, does not carry over its originalEventKey. The
     * value is reset to -1 and must be set again.
     */
    public CustomKeyEvent(KeyEvent origEvent) {
        super(origEvent);
        originalEventKey = -1;
    }

    /**
     * This copies keyEvent with a new event time and repeat count; originalEventKey again starts
     * at -1.
     */
    public CustomKeyEvent(KeyEvent keyEvent, long time, int newRepeat) {
        super(keyEvent, time, newRepeat);
        originalEventKey = -1;
    }

    public int getOriginalEventKey() {
        return originalEventKey;
    }

    /**
     * There is no range check, so any int, including -1, is stored as given.
     */
    public void setOriginalEventKey(int originalEventKey) {
        this.originalEventKey = originalEventKey;
    }
}
