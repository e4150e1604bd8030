/*
 * Injects a remote-control key press, received from another screen, into this one.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.constants.ItvScreenRemoteKey;

/** Presses a key on this screen for a remote control on another screen. */
public interface RemoteKeyEmulator {
    void emulateKey(ItvScreenRemoteKey key);
}
