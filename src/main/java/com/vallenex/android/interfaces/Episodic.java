/*
 * Exposes an episode's place in its series through a held EpisodicUnit, with each getter
 * forwarding to it and falling back when it is absent.
 */
package com.vallenex.android.interfaces;

/** An episode of a series, held in an {@link EpisodicUnit}. */
public interface Episodic extends EpisodicUnit {
    EpisodicUnit getEpisodicUnit();

    /**
     * Until a unit is set, every getter below answers with its fallback.
     */
    void setEpisodicUnit(EpisodicUnit unit);

    @Override
    default String getEpisodeTitle() {
        EpisodicUnit unit = getEpisodicUnit();
        // An absent unit yields an empty string here and for both ids, and 0 for both numbers,
        // which EpisodicUnit treats as unknown.
        return unit == null ? "" : unit.getEpisodeTitle();
    }

    @Override
    default int getEpisodeNumber() {
        EpisodicUnit unit = getEpisodicUnit();
        return unit == null ? 0 : unit.getEpisodeNumber();
    }

    @Override
    default int getSeasonNumber() {
        EpisodicUnit unit = getEpisodicUnit();
        return unit == null ? 0 : unit.getSeasonNumber();
    }

    @Override
    default String getEpisodeSeasonId() {
        EpisodicUnit unit = getEpisodicUnit();
        return unit == null ? "" : unit.getEpisodeSeasonId();
    }

    @Override
    default String getSeriesId() {
        EpisodicUnit unit = getEpisodicUnit();
        return unit == null ? "" : unit.getSeriesId();
    }
}
