// Stand-in for the player engine's cast internals that CastPlayer, CastPlaybackManager and
// CastUtils call (the engine is not served by any registry; no cast device is rebuilt). The
// MediaStatusHelper reads the served Cast framework's media status.
package com.bitmovin.player.cast

import com.bitmovin.player.api.media.MediaTrackRole
import com.bitmovin.player.api.media.audio.AudioTrack
import com.bitmovin.player.api.media.subtitle.SubtitleTrack
import com.bitmovin.player.api.source.Source
import com.bitmovin.player.base.internal.Disposable
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import org.slf4j.LoggerFactory

internal fun getRemoteMediaClient(castContext: CastContext): RemoteMediaClient? =
    castContext.sessionManager.currentCastSession?.remoteMediaClient

internal interface RemotePlayer : Disposable {
    fun seek(to: Source, time: Double)
    fun setAudio(audioId: String?)
    fun setPlaybackSpeed(speed: Float)
    fun setSubtitle(subtitleId: String?)
    fun timeShift(offset: Double)
}

/** The position of each source in the remote queue. */
internal class CastSourcesMapper {
    private val itemIndexes = mutableMapOf<Source, Int>()

    fun getItemIndex(source: Source): Int? = itemIndexes[source]
}

/** Follows the remote queue's items. */
internal class PlaylistStateAggregator {
    var itemIds: List<Int> = emptyList()
        private set

    fun update(remoteMediaClient: RemoteMediaClient?) {
        itemIds = remoteMediaClient?.mediaQueue?.itemIds?.toList().orEmpty()
    }

    fun reset() {
        itemIds = emptyList()
    }
}

internal class CastLogger private constructor() {
    private val log = LoggerFactory.getLogger("Cast")

    fun warn(message: String) = log.warn(message)

    companion object {
        private val instance = CastLogger()

        fun getInstance() = instance
    }
}

/** After a jump to another queue item, playback goes on as it was before. */
internal class SeekResultCallback(private val wasPlaying: Boolean, private val remoteMediaClient: RemoteMediaClient) :
    ResultCallback<RemoteMediaClient.MediaChannelResult> {
    override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
        if (wasPlaying && result.status.isSuccess) remoteMediaClient.play()
    }
}

internal object MediaStatusHelper {
    private fun tracks(status: MediaStatus?, type: Int) = status?.mediaInfo?.mediaTracks.orEmpty().filter { it.type == type }

    fun getAudioMediaTracks(status: MediaStatus): List<MediaTrack> = tracks(status, MediaTrack.TYPE_AUDIO)
    fun getSubtitleMediaTracks(status: MediaStatus): List<MediaTrack> = tracks(status, MediaTrack.TYPE_TEXT)

    fun getAudioTracks(status: MediaStatus?): List<AudioTrack> = tracks(status, MediaTrack.TYPE_AUDIO).map {
        AudioTrack(it.id.toString(), it.name, it.language, roles(it))
    }

    fun getSubtitleTracks(status: MediaStatus?): List<SubtitleTrack> = tracks(status, MediaTrack.TYPE_TEXT).map {
        SubtitleTrack(it.id.toString(), it.name, it.language, it.roles.orEmpty().contains("forced_subtitle"), it.contentId, it.contentType, roles(it))
    }

    private fun roles(track: MediaTrack) = track.roles.orEmpty().map { MediaTrackRole("urn:mpeg:dash:role:2011", it) }

    private fun activeIds(status: MediaStatus?) = status?.activeTrackIds?.map { it.toString() }.orEmpty()

    fun getActiveAudioTrack(status: MediaStatus?, tracks: List<AudioTrack>) = tracks.firstOrNull { it.id in activeIds(status) }
    fun getActiveSubtitleTrack(status: MediaStatus?, tracks: List<SubtitleTrack>) = tracks.firstOrNull { it.id in activeIds(status) }

    fun isPlaying(status: MediaStatus?) = status?.playerState == MediaStatus.PLAYER_STATE_PLAYING
    fun isBuffering(status: MediaStatus?) = status?.playerState == MediaStatus.PLAYER_STATE_BUFFERING
    fun isPaused(status: MediaStatus?) = status?.playerState == MediaStatus.PLAYER_STATE_PAUSED
    fun isSeeking(status: MediaStatus?) = status?.playerState == MediaStatus.PLAYER_STATE_LOADING
    fun isEnded(status: MediaStatus?) =
        status?.playerState == MediaStatus.PLAYER_STATE_IDLE && status.idleReason == MediaStatus.IDLE_REASON_FINISHED

    fun getPlaybackState(status: MediaStatus?) = status?.playerState ?: MediaStatus.PLAYER_STATE_UNKNOWN
    fun getCurrentPosition(status: MediaStatus?) = (status?.streamPosition ?: 0L) / 1000.0
    fun getSeekableStart(status: MediaStatus?) = (status?.liveSeekableRange?.startTime ?: 0L) / 1000.0
    fun getSeekableEnd(status: MediaStatus?) = (status?.liveSeekableRange?.endTime ?: 0L) / 1000.0
}
