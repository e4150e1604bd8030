// Stand-in for the player engine's tweaks config (the engine is not served by any registry).
package com.bitmovin.player.api

data class DeviceDescription(val manufacturer: String, val model: String)

data class TweaksConfig(
    val timeChangedInterval: Double = 0.2,
    val bandwidthEstimateWeightLimit: Int = 2000,
    val languagePropertyNormalization: Boolean = true,
    val localDynamicDashWindowUpdateInterval: Double? = null,
    val useFiletypeExtractorFallbackForHls: Boolean = false,
    val useDrmSessionForClearPeriods: Boolean = false,
    val useDrmSessionForClearSources: Boolean = false,
    val shouldApplyTtmlRegionWorkaround: Boolean = true,
    val devicesThatRequireSurfaceWorkaround: List<DeviceDescription> = emptyList(),
    val enableImageMediaPlaylistThumbnailParsingForLive: Boolean = false,
    val enableExoPlayerDebugLogging: Boolean = false,
)
