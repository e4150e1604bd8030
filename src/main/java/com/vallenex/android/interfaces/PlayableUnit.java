/*
 * Describes what playback needs: resources by protocol and bitrate, a bookmark position, the
 * duration with pads, and denial per platform. Its defaults work out the padded length and whether
 * any resource's protocol can be played.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

import java.util.ArrayList;

/**
 * What is needed to play a content item: its playback resources (streams), bookmark position and
 * duration. Times in seconds.
 */
public interface PlayableUnit extends Parcelable {

    /**
     * Unit keys of the form PlayableUnit.field that a ResponseDataMapper resolves to JSON paths.
     */
    String PLAYABLE_ID = "PlayableUnit.playable_id";
    String MULTIPLE_PLAYBACK_RESOURCES = "PlayableUnit.multiple_playback_resources";
    String POSITION = "PlayableUnit.position";
    String DURATION = "PlayableUnit.duration";
    String WATCHED = "PlayableUnit.watched";
    String END_CREDITS_DURATION = "PlayableUnit.end_credits_duration";
    String TRICKPLAY_ALLOWED = "PlayableUnit.trickplay_allowed";
    String DENIED_PLATFORMS = "PlayableUnit.denied_platforms";
    String ANALYTICS_OBJECT_ID = "PlayableUnit.analytics_object_id";

    /** Platforms on which a content item may be denied playback. */
    enum DeniedPlatform {
        STB,
        STATIONARY,
        MOBILE
    }

    void setPosition(int timeInSeconds);

    int getPosition();

    String getPlayableId();

    void setPlayable(Playable playable);

    boolean isTrickplayAllowed();

    /**
     * Asked per platform, so an item can be denied on one kind of device and still play on the
     * others.
     */
    boolean isPlaybackDenied(DeniedPlatform platform);

    String getAnalyticsObjectId();

    boolean isBookmarkSupported();

    /** True when a resource can be played by the player as it is (HLS, or DASH where supported). */
    boolean isPlayableDirectly();

    PlayableResource getDefaultPlayableResource();

    PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int maxBitrate);

    ArrayList<PlayableResource> getMultiplePlayableResources();

    boolean isWatched();

    void setIsWatched(boolean isWatched);

    int getEndCreditsDuration();

    int getDuration();

    int getPadin();

    int getPadout();

    /**
     * Adds the pads to the body: 3600 s with a pad-in of 120 and a pad-out of 300 gives 4020.
     */
    default int getDurationWithPads() {
        return getDuration() + getPadin() + getPadout();
    }

    /** True when one of the resources has a protocol the app can play. */
    default boolean isTechnicallyPlayable() {
        // A null list, or one holding only null entries, yields false. The first resource whose
        // protocol name passes Protocol.isTechnicallyPlayable ends the search with true.
        ArrayList<PlayableResource> resources = getMultiplePlayableResources();
        if (resources != null) {
            for (PlayableResource resource : resources) {
                if (resource != null && PlayableResource.Protocol.isTechnicallyPlayable(resource.getPlayableProtocol().name())) {
                    return true;
                }
            }
        }
        return false;
    }
}
