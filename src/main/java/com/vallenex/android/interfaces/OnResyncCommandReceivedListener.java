/*
 * A callback that is handed each resync command, a StbManager type, when one arrives.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.StbManager;

/** Told when the back office asks this screen to refresh some of its data. */
public interface OnResyncCommandReceivedListener {
    void onResyncCommandReceived(StbManager.ResyncCommand resyncCommand);
}
