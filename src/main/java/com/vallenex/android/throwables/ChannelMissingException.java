/*
 * Checked exception that keeps the missing channel for the catcher; its message names the
 * channel's id, or null when no channel was given.
 */
package com.vallenex.android.throwables;

import com.vallenex.android.interfaces.TvChannel;

/** The channel asked for is not in the channel lineup. */
public class ChannelMissingException extends Exception {

    private final TvChannel channel;

    public ChannelMissingException(TvChannel channel) {
        super("Channel is not in the lineup: " + (channel == null ? null : channel.getChannelId()));
        this.channel = channel;
    }

    public TvChannel getChannel() {
        return channel;
    }
}
