// Stand-in for the player engine's config service (the engine is not served by any registry).
package com.bitmovin.player.config

import com.bitmovin.player.api.PlayerConfig

interface ConfigService {
    val playerConfig: PlayerConfig
}
