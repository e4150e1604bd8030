// Stand-in for the player engine's warning callback (the engine is not served by any registry).
package com.bitmovin.player.deficiency

import com.bitmovin.player.api.deficiency.PlayerWarningCode

fun interface WarningCallback {
    fun warn(code: PlayerWarningCode, message: String)
}
