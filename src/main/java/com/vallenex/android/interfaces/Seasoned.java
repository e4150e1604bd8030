/*
 * Exposes the season number of an item that belongs to a season.
 */
package com.vallenex.android.interfaces;

/** Something that belongs to a numbered season. */
public interface Seasoned {
    int getSeasonNumber();
}
