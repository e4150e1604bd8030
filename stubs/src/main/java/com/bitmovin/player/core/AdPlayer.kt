// Stand-in for the player engine's ad player (the engine is not served by any registry): a player
// that loads an ad's media from its URL; like the stand-in player, it plays nothing.
package com.bitmovin.player.core

import com.bitmovin.player.api.Player
import com.bitmovin.player.api.source.SourceConfig

class AdPlayer(private val player: Player) : Player by player {
    fun load(url: String) = load(SourceConfig.fromUrl(url))

    fun reset() = unload()
}
