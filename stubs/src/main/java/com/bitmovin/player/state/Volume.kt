// Stand-in for the player engine's volume state (the engine is not served by any registry).
package com.bitmovin.player.state

data class Volume(val level: Int, val isMuted: Boolean)
