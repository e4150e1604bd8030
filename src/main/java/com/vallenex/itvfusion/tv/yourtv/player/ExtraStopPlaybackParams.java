/*
 * Holds the reason a playback stop was requested and turns it into two yes-or-no answers for
 * callers, one on whether auto-play of the next item may follow and one on whether this is a
 * finish-playback stop. A new instance defaults to PSS_OTHER.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ExtraStopPlaybackParams {

    public static final int PSS_OTHER = 1;
    public static final int PSS_STREAM_SAVER = 2;
    public static final int PSS_HDMI_UNPLUG = 3;
    public static final int PSS_TOP10 = 4;
    public static final int PSS_FINISH_PLAYBACK_ON_STOP = 5;

    @IntDef({PSS_OTHER, PSS_STREAM_SAVER, PSS_HDMI_UNPLUG, PSS_TOP10, PSS_FINISH_PLAYBACK_ON_STOP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PlaybackStopSource {
    }

    @PlaybackStopSource
    private int playbackStopSource = PSS_OTHER;

    @PlaybackStopSource
    public int getPlaybackStopSource() {
        return playbackStopSource;
    }

    /**
     * @param playbackStopSource indicates a reason why stopping playback, used e.g. to prevent auto play next episode
     */
    public ExtraStopPlaybackParams setPlaybackStopSource(@PlaybackStopSource int playbackStopSource) {
        this.playbackStopSource = playbackStopSource;
        return this;
    }

    /**
     * Among the declared sources only PSS_OTHER allows auto-play; stream saver, HDMI unplug, top
     * ten and finish-on-stop all block it.
     */
    public boolean playbackStopSourceAllowAutoPlay() {
        return playbackStopSource != PSS_STREAM_SAVER &&
                playbackStopSource != PSS_HDMI_UNPLUG &&
                playbackStopSource != PSS_TOP10 &&
                playbackStopSource != PSS_FINISH_PLAYBACK_ON_STOP;
    }

    public boolean isFinishPlaybackStop() {
        return playbackStopSource == PSS_FINISH_PLAYBACK_ON_STOP;
    }
}
