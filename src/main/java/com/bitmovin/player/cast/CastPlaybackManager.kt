/*
 * Keeps a PlayerState snapshot in step with the current Cast session's remote media client and
 * emits each new snapshot as a private cast event. Listeners are registered on the remote client
 * at construction, with the work posted through the main handler, and again on each CastStarted
 * event. Status callbacks then refresh the playlist aggregator, publish the available audio and
 * subtitle tracks, rebuild the state and emit it. Progress ticks rebuild the state with the
 * reported position. CastStopped resets both state and aggregator, and after dispose the status,
 * queue, progress and CastStarted handlers return early.
 */
package com.bitmovin.player.cast

import android.os.Handler
import com.bitmovin.player.api.deficiency.PlayerWarningCode
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.media.audio.AudioTrack
import com.bitmovin.player.api.media.subtitle.SubtitleTrack
import com.bitmovin.player.base.internal.Disposable
import com.bitmovin.player.casting.PlayerState
import com.bitmovin.player.common.MainThreadExecutor
import com.bitmovin.player.event.PrivateCastEvent
import com.bitmovin.player.events.CastEventEmitter
import com.bitmovin.player.events.GenericEventEmitter
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.util.millisecondsToSeconds
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import javax.inject.Inject

/**
 * Interval handed to addProgressListener; currentTime in the emitted states is refreshed at this
 * period while the remote session reports progress.
 */
private const val PROGRESS_REPORTING_INTERVAL_MS = 500L

internal class CastPlaybackManager @Inject constructor(
    private val castContext: CastContext,
    private val playlistStateAggregator: PlaylistStateAggregator,
    private val eventEmitter: CastEventEmitter,
    private val publicEventEmitter: PlayerEventEmitter,
    private val mainHandler: Handler
) : Disposable, GenericEventEmitter<PrivateCastEvent> by eventEmitter {

    /**
     * Set only by dispose and checked first by the callbacks and handlers, so work arriving after
     * disposal has no effect.
     */
    private var disposed = false

    /**
     * Replaced as a whole by updateState and resetPlayerState rather than changed field by field.
     */
    var playerState = PlayerState()
        private set

    private val progressListener = RemoteMediaClient.ProgressListener { playbackPosition, duration ->
        onProgressUpdated(playbackPosition, duration)
    }

    /**
     * Registered on the remote client; status updates drive the track lists, the player state and
     * playlist aggregation.
     */
    private val remoteCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            if (disposed) return
            val remoteMediaClient = getRemoteMediaClient(castContext)
            // The aggregator is updated even when the client is null, before the early return
            // below.
            playlistStateAggregator.update(remoteMediaClient)
            val remoteClient = remoteMediaClient ?: return

            val availableAudioTracks = CastUtils.getAvailableAudioTracks(remoteClient)
            eventEmitter.emit(PrivateCastEvent.GetAvailableAudio(availableAudioTracks.toTypedArray()))

            val availableSubtitleTracks = CastUtils.getAvailableSubtitleTracks(remoteClient)
            eventEmitter.emit(PrivateCastEvent.GetAvailableSubtitles(availableSubtitleTracks.toTypedArray()))

            // The track lists computed above are passed in, so the active tracks are resolved
            // against the same lists just emitted; currentTime stays null, so the position comes
            // from the media status.
            updateState(
                remoteClient,
                activeSubtitleTrack = MediaStatusHelper.getActiveSubtitleTrack(
                    remoteClient.mediaStatus,
                    availableSubtitleTracks
                ),
                activeAudioTrack = MediaStatusHelper.getActiveAudioTrack(
                    remoteClient.mediaStatus,
                    availableAudioTracks
                )
            )
            // Emitted after the two track-list events, so listeners get the lists before the state
            // that refers to them.
            eventEmitter.emit(PrivateCastEvent.PlayerState(playerState))
        }

        override fun onQueueStatusUpdated() {
            if (disposed) return
            // Queue changes only feed playlist aggregation; the player state is not rebuilt here.
            playlistStateAggregator.update(getRemoteMediaClient(castContext))
        }

        override fun onMediaError(error: MediaError) {
            // This callback does not check disposed, so a media error still becomes a public
            // warning after dispose.
            CastUtils.onMediaError(publicEventEmitter, error)
        }
    }

    /**
     * Runs on CastStopped and discards everything, including mute and tracks that buildPlayerState
     * would otherwise carry over from the previous state.
     */
    fun resetPlayerState() {
        synchronized(playerState) {
            playerState = PlayerState()
            playlistStateAggregator.reset()
        }
    }

    /**
     * Merges the client's current media status into playerState. Null track arguments keep the
     * previous tracks, and a null currentTime takes the position from the media status.
     */
    fun updateState(
        remoteMediaClient: RemoteMediaClient,
        currentTime: Double? = null,
        activeSubtitleTrack: SubtitleTrack? = null,
        activeAudioTrack: AudioTrack? = null
    ) {
        synchronized(playerState) {
            playerState = CastUtils.updatePlayerState(
                playerState,
                remoteMediaClient.mediaStatus,
                activeSubtitleTrack,
                activeAudioTrack,
                currentTime
            )
        }
    }

    /**
     * The position is turned into seconds and passed as the explicit currentTime; the duration
     * argument is not used.
     */
    private fun onProgressUpdated(playbackPosition: Long, duration: Long) {
        if (disposed) return
        val remoteMediaClient = getRemoteMediaClient(castContext) ?: return

        updateState(remoteMediaClient, millisecondsToSeconds(playbackPosition))
        eventEmitter.emit(PrivateCastEvent.PlayerState(playerState))
    }

    /**
     * Registers only if a session already exists; otherwise attachToClient does the registration
     * when CastStarted fires.
     */
    private fun attachListeners() {
        val remoteClient = castContext.sessionManager.currentCastSession?.remoteMediaClient ?: return
        remoteClient.addProgressListener(progressListener, PROGRESS_REPORTING_INTERVAL_MS)
        remoteClient.registerCallback(remoteCallback)
    }

    private fun detachListeners() {
        val remoteClient = castContext.sessionManager.currentCastSession?.remoteMediaClient ?: return
        remoteClient.removeProgressListener(progressListener)
        remoteClient.unregisterCallback(remoteCallback)
    }

    init {
        publicEventEmitter.on(PlayerEvent.CastStarted::class, ::attachToClient)
        publicEventEmitter.on(PlayerEvent.CastStopped::class, ::handleCastStopped)
        // Registration on the remote client is posted through the main handler instead of running
        // on the constructing thread.
        MainThreadExecutor.runOnMainThread(mainHandler) { attachListeners() }
    }

    private fun attachToClient(castStarted: PlayerEvent.CastStarted) {
        if (disposed) return
        val remoteMediaClient: RemoteMediaClient? = getRemoteMediaClient(castContext)
        if (remoteMediaClient != null) {
            // Removing first keeps the listener and callback from being registered twice when init
            // or an earlier CastStarted has already added them.
            remoteMediaClient.removeProgressListener(progressListener)
            remoteMediaClient.unregisterCallback(remoteCallback)

            remoteMediaClient.addProgressListener(progressListener, PROGRESS_REPORTING_INTERVAL_MS)
            remoteMediaClient.registerCallback(remoteCallback)
            playlistStateAggregator.update(remoteMediaClient)
        } else {
            // Without a client no updates will arrive for this session, so the failure is surfaced
            // as a public warning.
            publicEventEmitter.emit(
                PlayerEvent.Warning(
                    PlayerWarningCode.General,
                    "Could not attach listeners to remote media client."
                )
            )
        }
    }

    private fun handleCastStopped(castStarted: PlayerEvent.CastStopped) {
        resetPlayerState()
    }

    override fun dispose() {
        disposed = true
        // Unsubscribes by bound function reference, matching the references passed to on() in
        // init.
        publicEventEmitter.off(::attachToClient)
        publicEventEmitter.off(::handleCastStopped)
        // Detaches from whichever session is current when the posted task runs on the main thread.
        MainThreadExecutor.runOnMainThread(mainHandler) { detachListeners() }
    }
}
