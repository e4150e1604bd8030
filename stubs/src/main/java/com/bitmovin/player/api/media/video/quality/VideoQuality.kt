// Stand-in for the player engine's video qualities and adaptation hook (the engine is not served
// by any registry).
package com.bitmovin.player.api.media.video.quality

class VideoQuality(
    val id: String,
    val label: String?,
    val bitrate: Int,
    val codec: String?,
    val width: Int,
    val height: Int,
)

class VideoAdaptationData(val suggested: String)

fun interface VideoAdaptation {
    /** Returns the id of the quality to play, given the one the player suggests. */
    fun onVideoAdaptation(data: VideoAdaptationData): String
}
