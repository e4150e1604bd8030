// Stand-in for the player engine's media types (the engine is not served by any registry).
package com.bitmovin.player.api.media

enum class MediaType { Audio, Video }

data class MediaTrackRole(val schemeIdUri: String, val value: String?, val id: String? = null)

abstract class Track(val id: String, val label: String?, val language: String?, val roles: List<MediaTrackRole>) {
    override fun equals(other: Any?) = other is Track && other.javaClass == javaClass && other.id == id
    override fun hashCode() = id.hashCode()
}

class AdaptationConfig {
    /** Bits per second; the stand-in starts on the best video quality at or under it. */
    var initialBandwidthEstimateOverride: Long? = null
}
