package com.bitmovin.analytics.bitmovin.player

import android.content.Context
import com.bitmovin.analytics.AnalyticsCollector
import com.bitmovin.analytics.BitmovinAnalyticsConfig
import com.bitmovin.analytics.api.AnalyticsConfig
import com.bitmovin.analytics.config.SourceMetadata
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.source.Source

interface IBitmovinPlayerCollector : AnalyticsCollector<Player> {

    /**
     * Named companion, so Java callers can use IBitmovinPlayerCollector.Factory.create as well as
     * the static methods.
     */
    companion object Factory {
        /**
         * Create a BitmovinPlayerCollector instance
         *
         * @param config BitmovinAnalyticsConfig, the configuration for Bitmovin Analytics
         * @param context Android context needed for your Player instance
         *
         * @return The Collector Instance
         */
        @JvmStatic
        fun create(config: BitmovinAnalyticsConfig, context: Context): IBitmovinPlayerCollector {
            return BitmovinPlayerCollector(config, context)
        }

        /**
         * Create a BitmovinPlayerCollector instance from an AnalyticsConfig
         *
         * @param config AnalyticsConfig, the configuration for Bitmovin Analytics
         * @param context Android context needed for your Player instance
         *
         * @return The Collector Instance
         */
        @JvmStatic
        fun create(config: AnalyticsConfig, context: Context): IBitmovinPlayerCollector {
            // Wraps the newer AnalyticsConfig in a BitmovinAnalyticsConfig, so both overloads
            // build the same collector type.
            return BitmovinPlayerCollector(BitmovinAnalyticsConfig(config), context)
        }
    }

    /**
     * Add SourceMetaData for a BitmovinPlayer Source
     *
     * @param playerSource BitmovinPlayer Source instance to add metadata for
     * @param sourceMetadata SourceMetaData instance that represents metadata for the playerSource
     */
    fun addSourceMetadata(playerSource: Source, sourceMetadata: SourceMetadata)
}
