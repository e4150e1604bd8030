/*
 * Describes a channel of the lineup and the services it offers, with a parser that maps the
 * backend's channel type string onto ChannelType.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

/** A channel of the lineup: id, number, call sign, type and the services it offers. */
public interface TvChannelUnit extends Parcelable {

    /**
     * Unit keys that a ResponseDataMapper resolves to JSON paths.
     */
    String CHANNEL_ID = "TvChannelUnit.channel_id";
    String CHANNEL_NUMBER = "TvChannelUnit.channel_number";
    String CALL_SIGN = "TvChannelUnit.call_sign";
    String CHANNEL_TYPE = "TvChannelUnit.channel_type";
    String CATCHUP_ENABLED = "TvChannelUnit.catchup_enabled";
    String RESTART_ENABLED = "TvChannelUnit.restart_enabled";
    String NETWORK_PAUSE_ENABLED = "TvChannelUnit.network_pause_enabled";
    String NDVR_ENABLED = "TvChannelUnit.ndvr_enabled";

    /** Kinds of channels ("channelType"). */
    enum ChannelType {
        /** a regular live channel */
        LIVE,
        /** a pay-per-view channel: its programmes are bought one by one */
        PPV,
        /** the emergency alert channel */
        EAS,
        /** a channel that opens another app */
        LIVE_LINK;

        public static ChannelType parse(String value) {
            // Matching ignores case and surrounding spaces: " ppv " gives PPV, while null, "" or
            // an unknown name such as "radio" falls back to LIVE.
            if (value != null) {
                for (ChannelType type : values()) {
                    if (type.name().equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            return LIVE;
        }

        /** whether the playback is the emergency alert channel */
        public static boolean isEasChannel(CommonInfo playback) {
            // A null or non-channel argument fails the instanceof test and yields false.
            return playback instanceof TvChannelUnit && ((TvChannelUnit) playback).getChannelType() == EAS;
        }
    }

    int getChannelId();

    /** the number as the operator writes it ("5", "5.1") */
    String getChannelNumber();

    /** the number as an int, 0 when it isn't one */
    int getChannelIntNumber();

    String getCallSign();

    ChannelType getChannelType();

    /**
     * Service flags at the channel level; programmes carry their own set in TvProgramUnit.
     */
    boolean isCatchupEnabled();

    boolean isRestartEnabled();

    boolean isNetworkPauseEnabled();

    boolean isNDVREnabled();
}
