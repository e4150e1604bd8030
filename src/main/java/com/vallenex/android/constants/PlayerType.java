/*
 * Names the players the app can play with; the constant names themselves are the values.
 */
package com.vallenex.android.constants;

/** The player the app plays with (set by the app's player_type setting). */
public enum PlayerType {
    Bitmovin,
    Apollo,
    ExoPlayer,
    AminoNative,
    VisualOn,
    /** a Cast receiver the app casts to */
    GooglePlayer
}
