// Stand-in for the player engine's buffer API (the engine is not served by any registry). The
// stand-in fetches nothing, so a buffer level is 0; target levels are kept as set.
package com.bitmovin.player.api.buffer

import com.bitmovin.player.api.media.MediaType

enum class BufferType { ForwardDuration, BackwardDuration }

class BufferLevel(val level: Double, val targetLevel: Double, val media: MediaType, val type: BufferType)

class BufferConfig {
    var startupThreshold: Double = 2.5
    var restartThreshold: Double = 5.0
    var forwardDuration: Double = 50.0
}

interface BufferApi {
    fun getLevel(type: BufferType, media: MediaType): BufferLevel
    fun setTargetLevel(type: BufferType, value: Double)
}
