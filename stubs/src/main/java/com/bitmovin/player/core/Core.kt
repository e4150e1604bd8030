// Stand-in for the player engine's core source types (the engine is not served by any registry).
package com.bitmovin.player.core

import com.bitmovin.player.api.source.Source

interface InternalSource : Source {
    val id: String
    val isLive: Boolean
}

interface SourceProvider {
    val sources: List<InternalSource>
    val currentSource: InternalSource?
    fun getSource(id: String): InternalSource?
}

object LiveOffsets {
    /** A positive offset counts from the start of the time-shift window; as an offset from the live edge it is negative. */
    fun getLiveEdgeOffset(offset: Double): Double = -offset
}
