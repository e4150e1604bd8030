/*
 * Read access to an item's details-screen data; only the favourite flag can be changed. Being
 * Parcelable, it can be passed in an Intent or Bundle.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

/** The details screen data of an item: trailer, year, HD and CC flags, duration, favourite. */
public interface VideoDetailsUnit extends Parcelable {

    /**
     * Property names, each prefixed with the interface name.
     */
    String TRAILER = "VideoDetailsUnit.trailer";
    String YEAR = "VideoDetailsUnit.year";
    String HD = "VideoDetailsUnit.hd";
    String CC = "VideoDetailsUnit.cc";
    String DURATION = "VideoDetailsUnit.duration";
    String FAVORITE = "VideoDetailsUnit.favorite";

    /** The uri of the trailer, or null. */
    String getTrailer();

    /**
     * False for a null trailer and for an empty string, so callers need no separate null check.
     */
    default boolean hasTrailer() {
        String trailer = getTrailer();
        return trailer != null && !trailer.isEmpty();
    }

    String getYear();

    boolean isHD();

    boolean isCC();

    /** seconds */
    int getDuration();

    boolean isFavorite();

    void setFavorite(boolean favorite);
}
