/*
 * Lets an object expose a MultipleAvailableSourcesUnit through a getter and setter pair. It
 * defines MainSource, a timed, parcelable source tied to a channel id with catch-up checks,
 * playable resources, an expiry time and a bookmark position. The Source enum names the kinds of
 * source.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

import java.util.List;

public interface MultipleAvailableSources extends MultipleAvailableSourcesUnit {
    MultipleAvailableSourcesUnit getMultipleAvailableSourcesUnit();

    void setMultipleAvailableSourcesUnit(MultipleAvailableSourcesUnit multipleAvailableSourcesUnit);

    interface MainSource extends TimedUnit, Parcelable {
        int getChannelId();

        void setChannelId(int channelId);

        void setStartDateTime(long startDateTime);

        long getExpiresDateTime();

        boolean isCatchupEnabled(long mins);

        boolean isCatchupEnabled();

        String getContentId();

        List<PlayableResource> getPlayableResources();

        int getBookmarkPosition();

        void setBookmarkPosition(int bookmarkPosition);
    }

    enum Source {
        LIVE_TV,
        FUTURE_LIVE_TV,
        CATCHUP_TV,
        RECORDINGS,
        UNKNOWN
    }

}
