// Stand-in for the analytics library's player collector (not served by any registry): it keeps
// the attached player and sends nothing.
package com.bitmovin.analytics.bitmovin.player

import android.content.Context
import com.bitmovin.analytics.AnalyticsCollector
import com.bitmovin.analytics.BitmovinAnalyticsConfig
import com.bitmovin.player.api.Player

class BitmovinPlayerCollector(val config: BitmovinAnalyticsConfig, context: Context) : AnalyticsCollector<Player> {
    var player: Player? = null
        private set

    override fun attachPlayer(player: Player) {
        this.player = player
    }

    override fun detachPlayer() {
        player = null
    }
}
