// Stand-in for the player engine's serialization setup (the engine is not served by any registry).
package com.bitmovin.player.serialization

import kotlinx.serialization.json.Json

object SerializationConfig {
    val defaultJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
}
