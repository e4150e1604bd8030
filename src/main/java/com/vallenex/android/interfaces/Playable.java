/*
 * Joins CommonInfo and PlayableUnit for playable content, forwarding every playback accessor to
 * the unit from getPlayableUnit(), while the common data still goes through getCommonInfoUnit().
 * The object therefore holds two separate units that can be replaced independently with their
 * setters.
 */
package com.vallenex.android.interfaces;

import java.util.ArrayList;

public interface Playable extends CommonInfo, PlayableUnit {

    /**
     * Must be non-null before any playback default is used, since each one dereferences it.
     */
    PlayableUnit getPlayableUnit();

    void setPlayableUnit(PlayableUnit playableUnit);

    default void setPosition(int timeInSeconds) {
        getPlayableUnit().setPosition(timeInSeconds);
    }

    default int getPosition() {
        return getPlayableUnit().getPosition();
    }

    default String getPlayableId() {
        return getPlayableUnit().getPlayableId();
    }

    default void setPlayable(Playable playable) {
        getPlayableUnit().setPlayable(playable);
    }

    default boolean isTrickplayAllowed() {
        return getPlayableUnit().isTrickplayAllowed();
    }

    default boolean isPlaybackDenied(DeniedPlatform platform) {
        return getPlayableUnit().isPlaybackDenied(platform);
    }

    default String getAnalyticsObjectId() {
        return getPlayableUnit().getAnalyticsObjectId();
    }

    default boolean isBookmarkSupported() {
        return getPlayableUnit().isBookmarkSupported();
    }

    default boolean isPlayableDirectly() {
        return getPlayableUnit().isPlayableDirectly();
    }

    default PlayableResource getDefaultPlayableResource() {
        return getPlayableUnit().getDefaultPlayableResource();
    }

    default PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int maxBitrate) {
        return getPlayableUnit().getPlayableResource(protocol, maxBitrate);
    }

    default ArrayList<PlayableResource> getMultiplePlayableResources() {
        return getPlayableUnit().getMultiplePlayableResources();
    }

    default boolean isWatched() {
        return getPlayableUnit().isWatched();
    }

    default void setIsWatched(boolean isWatched) {
        getPlayableUnit().setIsWatched(isWatched);
    }

    default int getEndCreditsDuration() {
        return getPlayableUnit().getEndCreditsDuration();
    }

    default int getDuration() {
        return getPlayableUnit().getDuration();
    }

    default int getPadin() {
        return getPlayableUnit().getPadin();
    }

    default int getPadout() {
        return getPlayableUnit().getPadout();
    }

    /**
     * Sums this object's own forwarded values rather than asking the unit. For example, a duration
     * of 3600 with padin 120 and padout 300 gives 4020, in the same unit as the duration.
     */
    @Override
    default int getDurationWithPads() {
        return getDuration() + getPadin() + getPadout();
    }

    /**
     * CommonInfo and PlayableUnit both supply a default, so the choice must be made here. It runs
     * PlayableUnit's default on this object and does not forward to either held unit.
     */
    default boolean isTechnicallyPlayable() {
        return PlayableUnit.super.isTechnicallyPlayable();
    }
}
