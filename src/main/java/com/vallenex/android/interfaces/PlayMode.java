/*
 * Enumerates the playback modes and picks a default one from the runtime type of a content item.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.backoffice.vod.ItvTrailerObject;

/** How a content item is played. */
public enum PlayMode {
    /** a channel, live */
    LIVE,
    /** a past programme from the catch-up archive */
    CUTV,
    /** a running programme from its start */
    RESTART_TV,
    /** live TV paused in the network (network personal live TV) */
    NPLT,
    /** a recording */
    RECORDING,
    /** an on-demand asset */
    VOD,
    /** a trailer */
    TRAILER,
    UNKNOWN;

    /** The mode a content item plays in when nothing else is asked for. */
    public static PlayMode getDefault(CommonInfo playable) {
        // The tests run most specific first. TvRecording extends TvProgram, so it must be checked
        // before TvProgram, or a recording would come out as CUTV or RESTART_TV.
        if (playable == null) {
            return UNKNOWN;
        } else if (playable instanceof TvChannel) {
            return LIVE;
        } else if (playable instanceof TvRecording) {
            return RECORDING;
        } else if (playable instanceof ItvTrailerObject) {
            return TRAILER;
        } else if (playable instanceof TvProgram) {
            // A programme airing from 20:00 to 21:00 gives RESTART_TV at 20:30, and CUTV at 21:30
            // or before it starts.
            return ((TvProgram) playable).isCurrentlyRunning() ? RESTART_TV : CUTV;
        } else if (playable instanceof VodAsset) {
            return VOD;
        }
        return UNKNOWN;
    }
}
