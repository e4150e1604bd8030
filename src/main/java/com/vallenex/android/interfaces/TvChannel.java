package com.vallenex.android.interfaces;

/** A channel, playable live. */
public interface TvChannel extends Playable, TvChannelUnit {
}
