// Stand-in for the player engine's live and low-latency configs and API (the engine is not
// served by any registry).
package com.bitmovin.player.api.live

enum class LiveSynchronizationMethod { Ntp, HttpHead, HttpXsDate, HttpIso }

class SynchronizationConfigEntry(val source: String, val method: LiveSynchronizationMethod)

class LiveConfig {
    val synchronization = mutableListOf<SynchronizationConfigEntry>()
    var lowLatencyConfig: LowLatencyConfig? = null

    fun addSynchronizationEntry(source: String, method: LiveSynchronizationMethod) {
        synchronization.add(SynchronizationConfigEntry(source, method))
    }
}

class LowLatencySynchronizationConfig(val playbackRateThreshold: Double, val seekThreshold: Double, val playbackRate: Float)

class LowLatencyConfig(var targetLatency: Double) {
    var catchupConfig: LowLatencySynchronizationConfig? = null
    var fallbackConfig: LowLatencySynchronizationConfig? = null
}

interface LowLatencyApi {
    var targetLatency: Double
}
