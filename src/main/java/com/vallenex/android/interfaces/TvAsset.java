/*
 * Extends a programme with its place in a series and with links to its season or its metadata
 * item, either of which may be absent.
 */
package com.vallenex.android.interfaces;

/**
 * The full details of a programme: what it is an episode of (its season) or, for programmes
 * outside a series, its metadata item (the show or movie with its airings).
 */
public interface TvAsset extends TvProgram, Episodic {

    /** The programme data of the asset. */
    default TvProgramUnit getTvAssetUnit() {
        return getTvProgramUnit();
    }

    /** The season the programme belongs to, or null. */
    CommonInfo getSeasonObject();

    /** The show, movie or episode item of the programme, or null. */
    CommonInfo getMetadataObject();
}
