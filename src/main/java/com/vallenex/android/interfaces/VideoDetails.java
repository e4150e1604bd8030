/*
 * Forwards details-screen data to a held VideoDetailsUnit and falls back when none is set.
 */
package com.vallenex.android.interfaces;

/** An item with a details screen, held in a {@link VideoDetailsUnit}. */
public interface VideoDetails extends CommonInfo, VideoDetailsUnit {

    VideoDetailsUnit getVideoDetailsUnit();

    /**
     * With no unit there is no trailer (null, false), the year is empty, the duration is 0, the
     * item is not HD, CC or a favourite, and setFavorite does nothing.
     */
    void setVideoDetailsUnit(VideoDetailsUnit unit);

    @Override
    default String getTrailer() {
        VideoDetailsUnit unit = getVideoDetailsUnit();
        // getTrailer gives null but getYear gives "", so the trailer needs a null check and the
        // year does not.
        return unit == null ? null : unit.getTrailer();
    }

    @Override
    default boolean hasTrailer() {
        VideoDetailsUnit unit = getVideoDetailsUnit();
        return unit != null && unit.hasTrailer();
    }

    @Override
    default String getYear() {
        VideoDetailsUnit unit = getVideoDetailsUnit();
        return unit == null ? "" : unit.getYear();
    }

    @Override
    default boolean isHD() {
        VideoDetailsUnit unit = getVideoDetailsUnit();
        return unit != null && unit.isHD();
    }

    @Override
    default boolean isCC() {
        VideoDetailsUnit unit = getVideoDetailsUnit();
        return unit != null && unit.isCC();
    }

    @Override
    default int getDuration() {
        VideoDetailsUnit unit = getVideoDetailsUnit();
        return unit == null ? 0 : unit.getDuration();
    }

    @Override
    default boolean isFavorite() {
        VideoDetailsUnit unit = getVideoDetailsUnit();
        return unit != null && unit.isFavorite();
    }

    @Override
    default void setFavorite(boolean favorite) {
        VideoDetailsUnit unit = getVideoDetailsUnit();
        // The favourite flag is lost when no unit is set, so install the unit first.
        if (unit != null) {
            unit.setFavorite(favorite);
        }
    }
}
