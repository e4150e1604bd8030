// Stand-in for the player engine's playlist API (the engine is not served by any registry).
package com.bitmovin.player.api.playlist

import com.bitmovin.player.api.source.Source

interface PlaylistApi {
    val sources: List<Source>
    fun add(source: Source)
    fun add(source: Source, index: Int)
    fun remove(source: Source)
    fun remove(index: Int)
    fun seek(source: Source, time: Double)
}
