// Stand-in for the player engine's playlist internals that PlaylistManager calls (the engine is
// not served by any registry).
package com.bitmovin.player.core

interface SourceRegistry {
    fun add(source: InternalSource, index: Int)
    fun remove(source: InternalSource)
}

interface LocalSourceLoader {
    fun add(source: InternalSource, index: Int)
    fun remove(source: InternalSource, index: Int)
}

interface PlaybackService {
    fun seek(source: InternalSource, time: Double)
}
