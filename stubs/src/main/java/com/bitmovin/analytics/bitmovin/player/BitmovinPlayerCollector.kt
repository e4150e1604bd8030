// Stand-in for the analytics library's player collector (not served by any registry; an analytics
// service is not rebuilt): it keeps the attached player and the source metadata, and sends nothing.
package com.bitmovin.analytics.bitmovin.player

import android.content.Context
import com.bitmovin.analytics.BitmovinAnalyticsConfig
import com.bitmovin.analytics.config.SourceMetadata
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.source.Source

class BitmovinPlayerCollector(val config: BitmovinAnalyticsConfig, context: Context) : IBitmovinPlayerCollector {
    var player: Player? = null
        private set
    val sourceMetadata = mutableMapOf<Source, SourceMetadata>()

    override fun attachPlayer(player: Player) {
        this.player = player
    }

    override fun detachPlayer() {
        player = null
    }

    override fun addSourceMetadata(playerSource: Source, sourceMetadata: SourceMetadata) {
        this.sourceMetadata[playerSource] = sourceMetadata
    }
}
