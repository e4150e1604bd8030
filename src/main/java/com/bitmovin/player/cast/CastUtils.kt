/*
 * Builds PlayerState snapshots from a Cast MediaStatus and reports Cast media errors as public
 * warnings. updatePlayerState and onMediaError are thin public entry points over private builders.
 * The track helpers read their lists from the client's media status through MediaStatusHelper. The
 * state builder takes the previous state, so values the status does not supply survive from one
 * snapshot to the next: the duration, mute when there is no status, and the active tracks when
 * none are passed.
 */
package com.bitmovin.player.cast

import com.bitmovin.player.api.deficiency.PlayerWarningCode
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.media.audio.AudioTrack
import com.bitmovin.player.api.media.subtitle.SubtitleTrack
import com.bitmovin.player.casting.PlayerState
import com.bitmovin.player.events.PlayerEventEmitter
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient

internal object CastUtils {
    fun updatePlayerState(
        currentState: PlayerState,
        mediaStatus: MediaStatus?,
        activeSubtitleTrack: SubtitleTrack?,
        activeAudioTrack: AudioTrack?,
        currentTime: Double?
    ) = buildPlayerState(
        currentState,
        mediaStatus,
        activeSubtitleTrack,
        activeAudioTrack,
        currentTime
    )

    fun getAvailableSubtitleTracks(remoteClient: RemoteMediaClient): List<SubtitleTrack> {
        return MediaStatusHelper.getSubtitleTracks(remoteClient.mediaStatus)
    }

    fun getAvailableAudioTracks(remoteClient: RemoteMediaClient): List<AudioTrack> {
        return MediaStatusHelper.getAudioTracks(remoteClient.mediaStatus)
    }

    fun onMediaError(
        eventEmitter: PlayerEventEmitter,
        mediaError: MediaError
    ) {
        emitMediaErrorWarning(eventEmitter, mediaError)
    }

    /**
     * Each flag comes from mediaStatus, so a null status yields isReady false and whatever
     * MediaStatusHelper returns for null; fields not named in copy, such as duration, keep their
     * previous values.
     */
    private fun buildPlayerState(
        currentState: PlayerState,
        mediaStatus: MediaStatus?,
        activeSubtitleTrack: SubtitleTrack?,
        activeAudioTrack: AudioTrack?,
        currentTime: Double?
    ): PlayerState {
        // Ready only means the client has some media status, not that playback has started.
        val isReady = mediaStatus != null
        val isPlraying = MediaStatusHelper.isPlaying(mediaStatus)
        val isBuffering = MediaStatusHelper.isBuffering(mediaStatus)
        val isPaused = MediaStatusHelper.isPaused(mediaStatus)
        val isSeeking = MediaStatusHelper.isSeeking(mediaStatus)
        val isEnded = MediaStatusHelper.isEnded(mediaStatus)
        val isLive = CastMediaInfo.isLive(mediaStatus?.mediaInfo)
        val playbackState = MediaStatusHelper.getPlaybackState(mediaStatus)

        // An ended stream reports the known duration as its current time.
        val time = if (isEnded) {
            // Falls back to 0.0 when no duration was ever recorded in the state.
            currentState.duration ?: 0.0
        } else {
            // An explicit time from a progress tick wins over the status position; for example, a
            // tick giving 12.5 is used as is, even if the status still holds an older position.
            currentTime ?: MediaStatusHelper.getCurrentPosition(mediaStatus)
        }

        return currentState.copy(
            isReady = isReady,
            isPlaying = isPlraying,
            isStalled = isBuffering,
            isPaused = isPaused,
            isEnded = isEnded,
            isMuted = mediaStatus?.isMute ?: currentState.isMuted,
            isSeeking = isSeeking,
            isLive = isLive,
            playbackState = playbackState,
            currentTime = time,
            maxTime = if (CastMediaInfo.isLive(mediaStatus?.mediaInfo)) {
                // Live streams have no end, so maxTime is infinite; for other streams it is the
                // stream duration, which is null when unknown.
                Double.POSITIVE_INFINITY
            } else {
                CastMediaInfo.getStreamDuration(mediaStatus?.mediaInfo)
            },
            seekableRangeStart = if (CastMediaInfo.isLive(mediaStatus?.mediaInfo)) {
                // Only live streams take a seekable window from the status; for all other streams
                // both range ends are fixed at 0.0.
                MediaStatusHelper.getSeekableStart(mediaStatus)
            } else {
                0.0
            },
            seekableRangeEnd = if (CastMediaInfo.isLive(mediaStatus?.mediaInfo)) {
                MediaStatusHelper.getSeekableEnd(mediaStatus)
            } else {
                0.0
            },
            subtitle = activeSubtitleTrack ?: currentState.subtitle,
            audio = activeAudioTrack ?: currentState.audio
        )
    }

    private fun emitMediaErrorWarning(eventEmitter: PlayerEventEmitter, mediaError: MediaError) {
        // The reason, type and detailed error code are joined into one multi-line message, and
        // trimIndent strips the shared indentation of the raw string.
        eventEmitter.emit(
            PlayerEvent.Warning(
                PlayerWarningCode.RemotePlaybackFailed,
                """
        A media error occurred on the connected cast-compatible device:
        Reason: ${mediaError.reason}
        Type: ${mediaError.type}
        Detailed error code: ${mediaError.detailedErrorCode}

        See https://developers.google.com/android/reference/com/google/android/gms/cast/MediaError for details.
        """.trimIndent()
            )
        )
    }
}
