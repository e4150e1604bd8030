// Stand-in for the player engine's Player API (the engine is not served by any registry). The
// player that Player.create returns, core.DefaultPlayer, plays nothing: it fetches and decodes
// nothing, keeps the playback state, moves its clock and emits the events.
package com.bitmovin.player.api

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.bitmovin.player.api.advertising.AdvertisingConfig
import com.bitmovin.player.api.buffer.BufferApi
import com.bitmovin.player.api.buffer.BufferConfig
import com.bitmovin.player.api.deficiency.exception.LicenseKeyMissingException
import com.bitmovin.player.api.event.Event
import com.bitmovin.player.api.event.EventEmitter
import com.bitmovin.player.api.event.JavaEventEmitter
import com.bitmovin.player.api.live.LiveConfig
import com.bitmovin.player.api.live.LowLatencyApi
import com.bitmovin.player.api.media.AdaptationConfig
import com.bitmovin.player.api.media.video.quality.VideoQuality
import com.bitmovin.player.api.network.NetworkConfig
import com.bitmovin.player.api.source.Source
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.ui.StyleConfig
import com.bitmovin.player.core.DefaultPlayer

class PlaybackConfig {
    var isAutoplayEnabled: Boolean = false
    var isMuted: Boolean = false
}

class PlayerConfig {
    /** The player licence key; none ships, see Player.create. */
    var key: String? = null
    var styleConfig = StyleConfig()
    var playbackConfig = PlaybackConfig()
    var adaptationConfig = AdaptationConfig()
    var networkConfig = NetworkConfig()
    var liveConfig = LiveConfig()
    var bufferConfig = BufferConfig()
    var advertisingConfig = AdvertisingConfig()
}

interface Player : EventEmitter<Event>, JavaEventEmitter<Event> {
    val config: PlayerConfig
    val source: Source?
    val isLive: Boolean
    val isPlaying: Boolean
    val isPaused: Boolean
    val isStalled: Boolean
    /** Seconds; for live, the wall-clock time (epoch seconds) of the playback position. */
    val currentTime: Double
    val duration: Double
    /** Seconds, 0 or below: how far a live stream can be shifted back. */
    val maxTimeShift: Double
    /** Added to a live currentTime gives the position from the start of the time-shift window. */
    val playbackTimeOffsetToRelativeTime: Double
    val playbackVideoData: VideoQuality?
    val availableVideoQualities: List<VideoQuality>
    val buffer: BufferApi
    val lowLatency: LowLatencyApi
    var volume: Int

    fun load(sourceConfig: SourceConfig)
    fun unload()
    fun play()
    fun pause()
    fun seek(time: Double)
    fun timeShift(offset: Double)
    fun setSurface(surface: Surface?)
    fun destroy()

    companion object {
        /**
         * The engine's licence rule: the key comes from the config, else from the manifest's
         * BITMOVIN_PLAYER_LICENSE_KEY meta-data, else creation fails with LicenseKeyMissingException.
         */
        @JvmStatic
        fun create(context: Context, playerConfig: PlayerConfig): Player {
            playerConfig.key = playerConfig.key ?: readLicenseKey(context) ?: throw LicenseKeyMissingException()
            return DefaultPlayer(playerConfig, Handler(Looper.getMainLooper()))
        }

        private fun readLicenseKey(context: Context): String? = runCatching {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString("BITMOVIN_PLAYER_LICENSE_KEY")
        }.getOrNull()
    }
}
