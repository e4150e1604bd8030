/*
 * Drives a remote Cast receiver through the current session of the CastContext. Most commands
 * return early once disposed, convert their arguments, then post the work to the main handler.
 * There the connected session and its RemoteMediaClient are looked up again, and the command is
 * dropped if either is missing. Listener registration and event emission are delegated to the
 * CastPlaybackManager, whose playback state is also read by timeShift and the cross-source seek.
 */
package com.bitmovin.player.cast

import android.os.Handler
import com.bitmovin.player.api.deficiency.PlayerWarningCode
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.source.Source
import com.bitmovin.player.common.MainThreadExecutor
import com.bitmovin.player.core.LiveOffsets
import com.bitmovin.player.core.SourceProvider
import com.bitmovin.player.event.PrivateCastEvent
import com.bitmovin.player.events.GenericEventEmitter
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.events.PlayerEventListener
import com.bitmovin.player.util.TimeConversions
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastContext
import javax.inject.Inject
import kotlin.reflect.KClass
import org.json.JSONObject

internal class CastPlayer @Inject constructor(
    private val castContext: CastContext,
    private val mainHandler: Handler,
    private val eventEmitter: PlayerEventEmitter,
    private val sourceProvider: SourceProvider,
    private val cafStateConverter: CastPlaybackManager,
    private val castSourcesMapper: CastSourcesMapper
) : RemotePlayer, GenericEventEmitter<PrivateCastEvent> {

    /**
     * Set by dispose and never cleared; only setAudio, setSubtitle, setPlaybackSpeed and timeShift
     * check it, so seek still runs afterwards.
     */
    private var disposed: Boolean = false

    /**
     * Emits the failure as a player Warning event and also writes it to the cast log.
     */
    private fun reportSeekFailure() {
        val message = "Seeking on the remote player is not possible, as the playlist state is inconsistent"

        eventEmitter.emit(
            PlayerEvent.Warning(
                PlayerWarningCode.CastSourceMappingFailed,
                message
            )
        )

        CastLogger.getInstance().warn(message)
    }

    override fun seek(to: Source, time: Double) {
        // Negative times are clamped to zero before conversion, so -3.5 seeks to 0 ms.
        val seekTimeMs = TimeConversions.toMillis(time.coerceAtLeast(0.0))

        MainThreadExecutor.runOnMainThread(mainHandler) { seekToSource(to, seekTimeMs) }
    }

    override fun dispose() {
        // Resets the shared playback state before the flag blocks further commands.
        cafStateConverter.resetPlayerState()
        disposed = true
    }

    override fun setAudio(audioId: String?) {
        if (disposed) {
            return
        }

        selectTrack(audioId, AudioTrackSelector)
    }

    override fun setPlaybackSpeed(speed: Float) {
        if (disposed) {
            return
        }

        MainThreadExecutor.runOnMainThread(mainHandler) { setRemotePlaybackRate(speed) }
    }

    override fun setSubtitle(subtitleId: String?) {
        if (disposed) {
            return
        }

        selectTrack(subtitleId, SubtitleTrackSelector)
    }

    override fun timeShift(offset: Double) {
        if (disposed) {
            return
        }

        // Time shifting applies only to live streams; the shift is dropped when the state reports
        // not live.
        if (cafStateConverter.playerState.isLive == false) {
            return
        }

        // Positive offsets go through LiveOffsets.getLiveEdgeOffset; zero and negative offsets are
        // used unchanged.
        val timeShiftOffset = if (offset > 0) LiveOffsets.getLiveEdgeOffset(offset) else offset

        MainThreadExecutor.runOnMainThread(mainHandler) { seekToLiveEdgeOffset(timeShiftOffset) }
    }

    private fun seekToSource(to: Source, time: Long) {
        // The session is looked up when the posted task runs, since it may have disconnected after
        // seek was called.
        val castSession = castContext.sessionManager.currentCastSession?.takeIf { it.isConnected } ?: return
        val remoteMediaClient = castSession.remoteMediaClient ?: return

        // Identity comparison: only the exact current Source instance takes the in-item seek; any
        // other instance is resolved to a queue index.
        if (sourceProvider.currentSource === to) {
            val options = MediaSeekOptions.Builder().setPosition(time).build()
            remoteMediaClient.seek(options)
        } else {
            val itemIndex = castSourcesMapper.getItemIndex(to)

            if (itemIndex != null) {
                // Captured before the queue jump so SeekResultCallback receives the state from
                // before the item change.
                val isPlayingOrBuffering = cafStateConverter.playerState.isPlayingOrBuffering
                remoteMediaClient.queueJumpToItem(itemIndex, time, JSONObject())
                    .setResultCallback(SeekResultCallback(isPlayingOrBuffering, remoteMediaClient))
            } else {
                // No queue index for this source means the receiver queue does not match the local
                // playlist.
                reportSeekFailure()
            }
        }
    }

    private fun seekToLiveEdgeOffset(offset: Double) {
        val castSession = castContext.sessionManager.currentCastSession?.takeIf { it.isConnected } ?: return
        val remoteMediaClient = castSession.remoteMediaClient ?: return

        // The offset is added to the approximate end of the live seekable range; for example, an
        // end of 120000 ms and an offset of -10 give 110000 ms.
        val seekPosition = remoteMediaClient.approximateLiveSeekableRangeEnd + TimeConversions.toMillis(offset)

        val seekOptions = MediaSeekOptions.Builder().apply {
            setPosition(seekPosition)
            // An offset of 0 seeks to the live edge.
            setIsSeekToInfinite(offset == 0.0)
        }.build()

        remoteMediaClient.seek(seekOptions)
    }

    private fun setRemotePlaybackRate(playbackRate: Float) {
        val castSession = castContext.sessionManager.currentCastSession?.takeIf { it.isConnected } ?: return
        val remoteMediaClient = castSession.remoteMediaClient ?: return

        remoteMediaClient.setPlaybackRate(playbackRate.toDouble())
    }

    private fun selectTrack(trackId: String?, allSelectableTracks: (MediaStatus) -> List<MediaTrack>) {
        MainThreadExecutor.runOnMainThread(mainHandler) {
            applyTrackSelection(allSelectableTracks, trackId)
        }
    }

    private fun applyTrackSelection(getAllSelectableTracks: (MediaStatus) -> List<MediaTrack>, trackId: String?) {
        val castSession = castContext.sessionManager.currentCastSession?.takeIf { it.isConnected } ?: return
        val remoteMediaClient = castSession.remoteMediaClient ?: return
        // Ids of every track of the requested kind; without a media status no selection is sent.
        val allSelectableTracks = getAllSelectableTracks(remoteMediaClient.mediaStatus ?: return).map { it.id }
        // Keeps active tracks of the other kind, such as the subtitle while switching audio, and
        // drops every track of this kind, so at most one of them stays active.
        val activeTrackIds = remoteMediaClient.mediaStatus?.activeTrackIds
            ?.filter { it !in allSelectableTracks }
            ?.toMutableList()
            ?: mutableListOf()

        if (trackId != null) {
            // A null or non-numeric id adds nothing, which leaves every track of this kind
            // disabled.
            trackId.toLongOrNull()?.apply {
                activeTrackIds.add(this)
            }
        }

        // The receiver replaces its whole active set with this array.
        remoteMediaClient.setActiveMediaTracks(activeTrackIds.toLongArray())
    }

    override fun <E : PrivateCastEvent> addListener(eventListener: PlayerEventListener<E>) {
        cafStateConverter.addListener(eventListener)
    }

    override fun <E : PrivateCastEvent> addListenerForClass(eventClass: Class<E>, eventListener: PlayerEventListener<E>) {
        cafStateConverter.addListenerForClass(eventClass, eventListener)
    }

    override fun <E : PrivateCastEvent> addActionForClass(eventClass: KClass<E>, action: (E) -> Unit) {
        cafStateConverter.addActionForClass(eventClass, action)
    }

    override fun <E : PrivateCastEvent> addAction(action: (E) -> Unit) {
        cafStateConverter.addAction(action)
    }

    override fun <E : PrivateCastEvent> emit(event: E) = cafStateConverter.emit(event)

    /**
     * Stateless selectors passed to selectTrack so the same routine serves both audio and subtitle
     * tracks.
     */
    private object AudioTrackSelector : (MediaStatus) -> List<MediaTrack> {
        override fun invoke(mediaStatus: MediaStatus): List<MediaTrack> {
            return MediaStatusHelper.getAudioMediaTracks(mediaStatus)
        }
    }

    private object SubtitleTrackSelector : (MediaStatus) -> List<MediaTrack> {
        override fun invoke(mediaStatus: MediaStatus): List<MediaTrack> {
            return MediaStatusHelper.getSubtitleMediaTracks(mediaStatus)
        }
    }
}
