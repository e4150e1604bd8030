/*
 * Base for MSE transports. Subclasses send commands, release their resources in cleanup, and
 * deliver received commands to the listener held here.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.OnCommandReceivedListener;

import java.lang.ref.WeakReference;

/** A way of exchanging MSE messages with the other screens (local network or MSCS server). */
public abstract class AbsMseCommunicator {

    protected WeakReference<OnCommandReceivedListener> mListenerRef;

    public void setOnCommandReceivedListener(OnCommandReceivedListener listener) {
        // Holds the listener weakly so the transport does not keep it alive. Subclasses must check
        // both the reference and get() for null.
        mListenerRef = listener != null ? new WeakReference<>(listener) : null;
    }

    /**
     * Sends a message to a device.
     * @param expectsReply whether the sender waits for an answer
     * @param delay milliseconds to wait before sending
     */
    public abstract void sendCommandDelayed(ItvScreenDevice device, String command, boolean expectsReply, int delay);

    public abstract void cleanup();
}
