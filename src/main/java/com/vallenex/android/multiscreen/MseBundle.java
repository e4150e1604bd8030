/*
 * Immutable carrier of one Push request: the content to play, its start position, the screen that
 * sent it and its command id.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.CommonInfo;

/** What a remote Push asks this screen to play, and who asked. */
public class MseBundle {
    public final CommonInfo playback;
    public final int position;
    public final ItvScreenDevice commandSource;
    public final Integer commandId;

    public MseBundle(CommonInfo playback, int position, ItvScreenDevice commandSource, int commandId) {
        this.playback = playback;
        this.position = position;
        this.commandSource = commandSource;
        // Autoboxed from the int parameter, so it is never null when built here.
        this.commandId = commandId;
    }
}
