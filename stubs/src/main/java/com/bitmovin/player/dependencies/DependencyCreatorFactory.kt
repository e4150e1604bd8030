// Stand-in for the player engine's factory of its ad parts creator (the engine is not served by
// any registry).
package com.bitmovin.player.dependencies

import com.bitmovin.player.util.DependencyCreator

object DependencyCreatorFactory {
    fun create() = DependencyCreator()
}
