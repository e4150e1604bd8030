/*
 * Exposes the shared default Json configuration, read from SerializationConfig on each access.
 */
package com.bitmovin.player.common

import com.bitmovin.player.serialization.SerializationConfig
import kotlinx.serialization.json.Json

internal object SerializerProvider {
    val json: Json
        get() = SerializationConfig.defaultJson
}
