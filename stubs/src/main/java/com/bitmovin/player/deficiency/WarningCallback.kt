// Stand-in for the player engine's warning callback (the engine is not served by any registry).
package com.bitmovin.player.deficiency

import com.bitmovin.player.api.deficiency.PlayerWarningCode

fun interface SourceWarningCallback {
    fun onSourceWarning(code: com.bitmovin.player.api.deficiency.SourceWarningCode, message: String)
}

fun interface OfflineWarningCallback {
    fun onOfflineWarning(code: com.bitmovin.player.api.deficiency.OfflineWarningCode, message: String)
}

fun interface SourceInfoCallback {
    fun onSourceInfo(message: String)
}

fun interface WarningCallback {
    fun warn(code: PlayerWarningCode, message: String)
}
