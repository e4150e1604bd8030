// Stand-in for the player engine's analytics library (not served by any registry; an analytics
// service is not rebuilt): the config, and a collector that follows the attached player and sends
// nothing.
package com.bitmovin.analytics

import com.bitmovin.analytics.api.AnalyticsConfig

interface AnalyticsCollector<T> {
    fun attachPlayer(player: T)
    fun detachPlayer()
}

class BitmovinAnalyticsConfig(val key: String?, val playerKey: String?) {
    constructor(config: AnalyticsConfig) : this(config.licenseKey, null)

    var title: String? = null
    var videoId: String? = null
    var customUserId: String? = null
}
