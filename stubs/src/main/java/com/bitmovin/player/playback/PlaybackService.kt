// Stand-in for the player engine's playback service (the engine is not served by any registry).
package com.bitmovin.player.playback

interface PlaybackService {
    val isLive: Boolean
    fun seek(time: Double, issuedByUser: Boolean)
    fun timeShift(offset: Double, issuedByUser: Boolean)
}
