/*
 * Pairs an episode with the programme airing chosen to show it.
 */
package com.vallenex.android.interfaces;

/** An episode of a TV series with the airing chosen to show it. */
public interface TvEpisode {
    TvProgram getSource();
}
