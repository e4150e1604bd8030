/*
 * The base for build-specific playback additions. SharedPlayer calls setStreamingAsset with the
 * shown details whenever a content opens or its details change. The CONFIG fields are plain
 * globals, null until set.
 */
package com.vallenex.android.playback;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * What a player build adds to playback (analytics of the streamed asset…), and the build's
 * player configuration, set at start-up from its resources.
 */
public abstract class PlayerFeaturesBase {
    public static String CONFIG_AGAMA_OPERATOR_ID;
    public static String CONFIG_AGAMA_SERVER_IP;
    public static String CONFIG_BUILD_DATE_TIME;

    /** The player starts streaming this content; nothing to do unless a build reports it. */
    public void setStreamingAsset(CommonInfo info) {
    }
}
