package com.vallenex.android.interfaces;

/** An episode in the list of a TV season, with the airing that represents it. */
public interface EpisodeItem extends CommonInfo, MultipleAvailableSources {
}
