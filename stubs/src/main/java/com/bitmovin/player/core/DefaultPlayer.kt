// Stand-in for the player engine's player (the engine is not served by any registry). It plays
// nothing: it reads an HLS source's playlists (renditions, live or ended, length) and decodes
// nothing (each request it would make still goes to the NetworkConfig's callback), keeps the playback state, moves its clock on the main looper and
// emits the player and source events through the engine's PlayerEventDispatcher; the engine's
// PlaybackSourceTracker follows which source is active.
package com.bitmovin.player.core

import android.os.Handler
import android.os.SystemClock
import android.view.Surface
import com.bitmovin.player.ads.AdViewGroupHolder
import com.bitmovin.player.analytics.AnalyticsReporter
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.vr.VrApi
import com.bitmovin.player.cast.CastController
import com.bitmovin.player.cast.SubtitleManager
import com.bitmovin.player.cast.ThumbnailLoader
import com.bitmovin.player.codec.MediaCodecSelector
import com.bitmovin.player.deficiency.SourceLoader
import com.bitmovin.player.network.NetworkClient
import com.bitmovin.player.playlist.EmptyPlaylistController
import com.bitmovin.player.scheduling.PlaybackScheduler
import com.bitmovin.player.services.ConfigService
import com.bitmovin.player.services.TimeProvider
import com.bitmovin.player.store.ViewHolder
import com.bitmovin.player.api.PlayerConfig
import com.bitmovin.player.api.buffer.BufferApi
import com.bitmovin.player.api.buffer.BufferLevel
import com.bitmovin.player.api.buffer.BufferType
import com.bitmovin.player.api.deficiency.PlayerWarningCode
import com.bitmovin.player.api.event.Event
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.api.live.LowLatencyApi
import com.bitmovin.player.api.media.MediaType
import com.bitmovin.player.api.media.video.quality.VideoQuality
import com.bitmovin.player.api.network.HttpRequest
import com.bitmovin.player.api.network.HttpRequestType
import com.bitmovin.player.api.offline.OfflineSourceConfig
import com.bitmovin.player.api.source.Source
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.source.SourceType
import com.bitmovin.player.events.PlayerEventDispatcher
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.exoplayer.ExoPlayerWrapper
import com.bitmovin.player.playback.PlaybackService
import com.bitmovin.player.playlist.PlaybackSourceTracker
import com.bitmovin.player.time.TimeService
import com.bitmovin.player.store.PlayerStore
import com.bitmovin.player.api.media.audio.AudioTrack
import com.bitmovin.player.api.media.subtitle.SubtitleTrack
import com.google.android.exoplayer2.MediaItem
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.reflect.KClass

class DefaultPlayer(
    override val config: PlayerConfig,
    private val handler: Handler,
    private val eventEmitter: PlayerEventEmitter = PlayerEventDispatcher(handler),
) : Player, SourceProvider, TimeService, PlaybackService {
    /** The engine's DI graphs (DefaultPlayerFactory) build it with these; the stand-in uses the first three. */
    internal constructor(
        config: PlayerConfig, handler: Handler, eventEmitter: PlayerEventEmitter, viewHolder: ViewHolder,
        configService: ConfigService, sourceLoader: SourceLoader, mediaCodecSelector: MediaCodecSelector,
        bufferApi: BufferApi, exoPlayer: ExoPlayerWrapper, networkClient: NetworkClient, timeProvider: TimeProvider,
        playbackScheduler: PlaybackScheduler, vrApi: VrApi, playlistController: EmptyPlaylistController,
        analyticsReporter: AnalyticsReporter, adViewGroupHolder: AdViewGroupHolder, subtitleManager: SubtitleManager,
        castController: CastController, thumbnailLoader: ThumbnailLoader,
    ) : this(config, handler, eventEmitter)

    private var loadedSource: DefaultSource? = null
    val store = PlayerStore()
    private val exoPlayer = ExoPlayerWrapper()
    private val sourceTracker = PlaybackSourceTracker(store, exoPlayer, eventEmitter, this)
    private var ready = false
    private var playRequested = false
    private var firstFrameRendered = false
    private var destroyed = false
    private var position = 0.0 // seconds into a VOD source
    private var shift = 0.0 // seconds behind a live edge, 0 or below
    private var loadedAt = 0.0 // wall-clock seconds at the load
    private var lastTick = 0L
    private var pausedAt = 0L
    private var surface: Surface? = null

    override var isPlaying = false
        private set
    override var isPaused = false
        private set
    override val isStalled = false // nothing is fetched, so nothing runs dry
    override var playbackVideoData: VideoQuality? = null
        private set
    override var volume = 100
        set(value) {
            field = value.coerceIn(0, 100)
        }

    override val source: Source? get() = loadedSource
    override val currentSource: InternalSource? get() = loadedSource
    override val sources: List<InternalSource> get() = listOfNotNull(loadedSource)
    override fun getSource(id: String): InternalSource? = loadedSource?.takeIf { it.id == id }
    override val isLive get() = loadedSource?.config?.isLive == true
    override val duration get() = loadedSource?.duration ?: 0.0
    /** A live stream keeps its start: its window grows by the time since the load. */
    override val maxTimeShift get() = if (isLive) -(loadedSource!!.config.timeShiftWindow + wallClock() - loadedAt) else 0.0
    override val currentTime get() = if (isLive) wallClock() + shift else position
    override val timeShift get() = shift
    override val playbackTimeOffsetToRelativeTime get() = if (isLive) -maxTimeShift - wallClock() else 0.0
    override val availableVideoQualities: List<VideoQuality> get() = loadedSource?.config?.videoQualities?.toList().orEmpty()

    private val targetLevels = mutableMapOf(BufferType.ForwardDuration to config.bufferConfig.forwardDuration)
    override val buffer = object : BufferApi {
        // The level is always 0 here, unlike the Bitmovin Player, which reports how many seconds
        // of media it holds. The target is the config's forward duration, or what setTargetLevel
        // last set for that type, and 0 for a type never set, whatever the media type.
        override fun getLevel(type: BufferType, media: MediaType) = BufferLevel(0.0, targetLevels[type] ?: 0.0, media, type)
        override fun setTargetLevel(type: BufferType, value: Double) {
            targetLevels[type] = value
        }
    }
    override val lowLatency = object : LowLatencyApi {
        override var targetLatency = config.liveConfig.lowLatencyConfig?.targetLatency ?: 0.0
    }

    private val tick = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            if (!isLive) position += (now - lastTick) / 1000.0
            lastTick = now
            val end = duration
            if (!isLive && end > 0 && position >= end) {
                position = end
                isPlaying = false
                emit(PlayerEvent.TimeChanged(position))
                emit(PlayerEvent.PlaybackFinished())
                return
            }
            emit(PlayerEvent.TimeChanged(currentTime))
            handler.postDelayed(this, TICK_MS)
        }
    }

    private fun wallClock() = System.currentTimeMillis() / 1000.0

    private fun emit(event: Event) = eventEmitter.emit(event)

    override fun <T : Event> subscribe(eventClass: KClass<T>, action: (T) -> Unit, once: Boolean) =
        eventEmitter.subscribe(eventClass, action, once)

    override fun <T : Event> off(eventClass: KClass<T>, action: (T) -> Unit) = eventEmitter.off(eventClass, action)

    override fun <T : Event> off(action: (T) -> Unit) = eventEmitter.off(action)

    override fun load(sourceConfig: SourceConfig) {
        if (destroyed) return
        unload()
        if (sourceConfig.type == SourceType.Hls && sourceConfig !is OfflineSourceConfig) readPlaylist(sourceConfig)
        loadedAt = wallClock()
        val loading = DefaultSource(sourceConfig, handler, eventEmitter)
        loadedSource = loading
        loading.isActive = true
        exoPlayer.setMediaItem(MediaItem.Builder().setMediaId(loading.id).setUri(sourceConfig.url).build())
        loading.emit(SourceEvent.Load(loading))
        if (sourceConfig !is OfflineSourceConfig) {
            request(manifestRequestType(sourceConfig.type), sourceConfig.url, null)
            sourceConfig.drmConfig?.let { drm ->
                drm.licenseUrl?.let { request(HttpRequestType.DrmLicenseWidevine, it, drm.httpHeaders) }
            }
        }
        handler.post {
            if (loadedSource !== loading) return@post
            ready = true
            loading.emit(SourceEvent.Loaded(loading))
            emit(PlayerEvent.Ready())
            if (playRequested || config.playbackConfig.isAutoplayEnabled) play()
        }
    }

    /**
     * Reads what the HLS playlist tells into the config, unless its caller put it there: the master's
     * audio and subtitle renditions, then its first variant's segments, which give the length, or the
     * time-shift window where the playlist has no end. An unreachable playlist leaves the config as it is.
     */
    private fun readPlaylist(config: SourceConfig) {
        if (config.isLive || config.duration > 0 || config.audioTracks.isNotEmpty() || config.subtitleTracks.isNotEmpty()) return
        var url = URL(config.url)
        var lines = fetch(url) ?: return
        for (line in lines.filter { it.startsWith("#EXT-X-MEDIA:") }) {
            val a = ATTRIBUTE.findAll(line).associate { it.groupValues[1] to it.groupValues[2].trim('"') }
            val id = "${a["GROUP-ID"]}-${a["NAME"]}"
            when (a["TYPE"]) {
                "AUDIO" -> config.audioTracks += AudioTrack(id, a["NAME"], a["LANGUAGE"])
                "SUBTITLES" -> config.subtitleTracks += SubtitleTrack(id, a["NAME"], a["LANGUAGE"], a["FORCED"] == "YES", a["URI"])
            }
        }
        val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF:") }
        if (variant >= 0 && variant + 1 < lines.size) {
            url = URL(url, lines[variant + 1])
            lines = fetch(url) ?: return
        }
        val length = lines.filter { it.startsWith("#EXTINF:") }.sumOf { it.substringAfter(':').substringBefore(',').toDouble() }
        if ("#EXT-X-ENDLIST" in lines) {
            config.duration = length
        } else {
            config.isLive = true
            config.timeShiftWindow = length
        }
    }

    private fun fetch(url: URL): List<String>? = try {
        (url.openConnection() as HttpURLConnection).run {
            connectTimeout = 2000
            readTimeout = 5000
            if (responseCode == 200) inputStream.bufferedReader().readLines().map { it.trim() } else null
        }
    } catch (e: IOException) {
        null
    }

    private fun manifestRequestType(type: SourceType) = when (type) {
        SourceType.Dash -> HttpRequestType.ManifestDash
        SourceType.Hls -> HttpRequestType.ManifestHlsMaster
        SourceType.Smooth -> HttpRequestType.ManifestSmooth
        SourceType.Progressive -> HttpRequestType.MediaProgressive
    }

    private fun request(type: HttpRequestType, url: String, headers: Map<String, String>?) {
        // Whatever the callback hands back is dropped and nothing is sent, unlike the Bitmovin
        // Player, which makes the request the callback returns.
        config.networkConfig.preprocessHttpRequestCallback?.preprocessHttpRequest(type, HttpRequest(url, headers))
    }

    override fun unload() {
        val unloading = loadedSource ?: return
        handler.removeCallbacks(tick)
        unloading.emit(SourceEvent.Unloaded(unloading))
        unloading.isActive = false
        loadedSource = null
        ready = false
        playRequested = false
        firstFrameRendered = false
        isPlaying = false
        isPaused = false
        playbackVideoData = null
        position = 0.0
        shift = 0.0
        emit(PlayerEvent.Inactive())
    }

    override fun play() {
        if (destroyed || loadedSource == null || isPlaying) return
        if (!ready) {
            playRequested = true
            return
        }
        val now = SystemClock.uptimeMillis()
        if (isLive && isPaused) shift = (shift - (now - pausedAt) / 1000.0).coerceAtLeast(maxTimeShift)
        if (!isLive && duration > 0 && position >= duration) position = 0.0
        isPlaying = true
        isPaused = false
        emit(PlayerEvent.Play(currentTime))
        emit(PlayerEvent.Playing(currentTime))
        if (!firstFrameRendered) {
            firstFrameRendered = true
            startQuality()?.let {
                playbackVideoData = it
                emit(PlayerEvent.VideoPlaybackQualityChanged(null, it))
            }
            emit(PlayerEvent.RenderFirstFrame())
        }
        lastTick = now
        handler.postDelayed(tick, TICK_MS)
    }

    /** The best quality at or under the initial bandwidth estimate, else the lowest; the best with no estimate. */
    private fun startQuality(): VideoQuality? {
        val qualities = availableVideoQualities.sortedBy { it.bitrate }
        val estimate = config.adaptationConfig.initialBandwidthEstimateOverride ?: return qualities.lastOrNull()
        return qualities.lastOrNull { it.bitrate <= estimate } ?: qualities.firstOrNull()
    }

    override fun pause() {
        if (!isPlaying) return
        val now = SystemClock.uptimeMillis()
        if (!isLive) position += (now - lastTick) / 1000.0
        handler.removeCallbacks(tick)
        isPlaying = false
        isPaused = true
        pausedAt = now
        emit(PlayerEvent.Paused(currentTime))
    }

    override fun seek(time: Double) {
        if (loadedSource == null) return
        if (isLive) {
            emit(PlayerEvent.Warning(PlayerWarningCode.IncorrectApiUsage, "seek is not available on a live stream, use timeShift"))
            return
        }
        val target = if (duration > 0) time.coerceIn(0.0, duration) else time.coerceAtLeast(0.0)
        emit(PlayerEvent.Seek(position, target))
        position = target
        lastTick = SystemClock.uptimeMillis()
        emit(PlayerEvent.Seeked())
    }

    override fun timeShift(offset: Double) {
        if (!isLive) return
        val target = offset.coerceIn(maxTimeShift, 0.0)
        emit(PlayerEvent.TimeShift(currentTime, target))
        shift = target
        emit(PlayerEvent.TimeShifted())
    }

    override fun seek(time: Double, issuedByUser: Boolean) = seek(time)

    override fun timeShift(offset: Double, issuedByUser: Boolean) = timeShift(offset)

    override fun setSurface(surface: Surface?) {
        this.surface = surface
    }

    override fun destroy() {
        if (destroyed) return
        unload()
        emit(PlayerEvent.Destroy())
        destroyed = true
        sourceTracker.dispose()
        eventEmitter.removeListeners { true }
        eventEmitter.removeOnceListeners { true }
    }

    private companion object {
        const val TICK_MS = 250L
        val ATTRIBUTE = Regex("([A-Z-]+)=(\"[^\"]*\"|[^,]*)")
    }
}
