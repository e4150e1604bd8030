/*
 * Callback for the device's network connection being gained or lost.
 */
package com.vallenex.android;

/** Told when the device's network connection comes or goes. */
public interface ConnectionListener {
    void onConnectionChanged(boolean connected);
}
