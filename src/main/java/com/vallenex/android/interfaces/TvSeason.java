/*
 * Groups a season's episode items with its number.
 */
package com.vallenex.android.interfaces;

/** A season of a TV series, with its episodes. */
public interface TvSeason {
    EpisodeItem[] getEpisodes();

    /** the season number, 0 when unknown */
    int getNumber();
}
