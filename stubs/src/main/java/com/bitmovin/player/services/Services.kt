// Stand-in: engine service names of this package (the engine is not served by any registry), as
// the core types under Java-visible names.
package com.bitmovin.player.services

interface SourceProvider : com.bitmovin.player.core.SourceProvider
interface TimeProvider : com.bitmovin.player.time.TimeService

/** The same config under the name that the ad manager reads. */
interface ConfigService : com.bitmovin.player.config.ConfigService {
    val config: com.bitmovin.player.api.PlayerConfig get() = playerConfig
}

interface PlaybackService : com.bitmovin.player.playback.PlaybackService
