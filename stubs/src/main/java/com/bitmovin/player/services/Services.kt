// Stand-in: engine service names of this package (the engine is not served by any registry), as
// the core types under Java-visible names.
package com.bitmovin.player.services

interface SourceProvider : com.bitmovin.player.core.SourceProvider
interface TimeProvider : com.bitmovin.player.time.TimeService

interface ConfigService {
    val config: com.bitmovin.player.api.PlayerConfig
}
