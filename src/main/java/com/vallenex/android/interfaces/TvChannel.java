package com.vallenex.android.interfaces;

/** A channel, playable live. */
public interface TvChannel extends Playable, TvChannelUnit {

    /** the channel itself, or the channel of a programme; null for other content */
    static TvChannel getChannel(CommonInfo content) {
        if (content instanceof TvChannel) {
            return (TvChannel) content;
        }
        return content instanceof TvProgram ? ((TvProgram) content).getChannel() : null;
    }
}
