/*
 * Carries one playback analytics event's content and play mode, posted in the message to the
 * analytics handler.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.PlayableCopy;

/** What a playback analytics message carries: the playable as reported, the content, the mode. */
public class AnalyticsBundle {
    /** the playable reported (the channel for live programmes), at the moment of the event */
    public final PlayableCopy playable;
    public final CommonInfo content;
    public final PlayMode playMode;

    /** @param playMode the PlayMode's ordinal */
    public AnalyticsBundle(PlayableCopy playable, CommonInfo content, int playMode) {
        this.playable = playable;
        this.content = content;
        // The int must be a valid PlayMode ordinal; values()[...] throws for any other.
        this.playMode = PlayMode.values()[playMode];
    }
}
