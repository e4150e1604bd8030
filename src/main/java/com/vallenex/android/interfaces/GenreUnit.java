/*
 * A parcelable holder of a content item's genre display string, read and written whole.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

/** The genre(s) of a content item, as one display string ("Drama, Comedy"). */
public interface GenreUnit extends Parcelable {
    String getGenre();

    void setGenre(String genre);
}
