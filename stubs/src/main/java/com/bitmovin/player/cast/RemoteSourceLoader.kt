// Stand-in for the player engine's cast source loader (the engine is not served by any registry).
package com.bitmovin.player.cast

import com.bitmovin.player.core.InternalSource

interface RemoteSourceLoader {
    fun add(source: InternalSource, index: Int)
    fun remove(source: InternalSource)
}
