// Stand-in for the player engine's base internals (the engine is not served by any registry).
package com.bitmovin.player.base.internal

interface Disposable {
    fun dispose()
}
