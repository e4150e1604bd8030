package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.AbsMseCommunicator;

import java.net.InetAddress;

/**
 * Callbacks of all the MSE message types.
 */
public interface OnCommandReceivedListener {

    /**
     * Called when a command message is received from a remote device.
     *
     * @param remote address of the remote device that message originated from
     * @param syncData data sent in the message
     * @param responseTarget communicator type the response is meant for
     * @return response data
     */
    String onCommandReceived(InetAddress remote, String syncData, Class<? extends AbsMseCommunicator> responseTarget);

    /**
     * Called when an EAS (emergency alert system) message is received.
     * @param story Serialized tokens
     */
    void onEASCommandReceived(String story);

    /**
     * Called when a resync message is received.
     * @param syncData data sent in message
     */
    void onResyncCommandReceived(String syncData);

    /**
     * Called when a voice message is received.
     * @param resultXml recognized voice data
     */
    void onVoiceCommandReceived(String resultXml);

}
