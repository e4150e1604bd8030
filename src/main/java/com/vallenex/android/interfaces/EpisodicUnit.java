/*
 * Declares the fields that place an episode in its series, with the unit keys under which each is
 * mapped from backend data.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

/** Where an episode sits in its series: episode and season number and title, season and series ids. */
public interface EpisodicUnit extends Parcelable {

    /**
     * Unit keys, one per getter below, that a ResponseDataMapper resolves to JSON paths.
     */
    String EPISODE_TITLE = "Episodic.episode_title";
    String EPISODE_NUMBER = "Episodic.episode_number";
    String SEASON_NUMBER = "Episodic.season_number";
    String SEASON_ID = "Episodic.season_id";
    String SERIES_ID = "Episodic.series_id";

    String getEpisodeTitle();

    /** 0 when unknown */
    int getEpisodeNumber();

    /** 0 when unknown */
    int getSeasonNumber();

    String getEpisodeSeasonId();

    String getSeriesId();
}
