// Stand-in for the player engine's cast manager (the engine is not served by any registry; no cast
// device is rebuilt): it is never initialised in this app, finds no device and shows no dialog.
package com.bitmovin.player.casting

class BitmovinCastManager private constructor() {
    val isConnected = false
    val isConnecting = false
    val isCastAvailable = false

    /** True when a route dialog was shown. */
    fun showDialog(): Boolean = false

    companion object {
        private val instance = BitmovinCastManager()

        @JvmStatic
        fun isInitialized() = false

        @JvmStatic
        fun getInstance() = instance
    }
}
