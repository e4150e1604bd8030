// Stand-in for the player engine's player events (the engine is not served by any registry):
// the events that the app, the quality-of-experience adaptor and the engine fragments use.
package com.bitmovin.player.api.event

import com.bitmovin.player.api.advertising.Ad
import com.bitmovin.player.api.advertising.AdBreak
import com.bitmovin.player.api.advertising.AdConfig
import com.bitmovin.player.api.advertising.AdItem
import com.bitmovin.player.api.deficiency.ErrorEvent
import com.bitmovin.player.api.deficiency.PlayerErrorCode
import com.bitmovin.player.api.deficiency.PlayerWarningCode
import com.bitmovin.player.api.media.video.quality.VideoQuality
import com.bitmovin.player.api.source.Source

/**
 * Only these subclasses exist here; the Bitmovin Player API's PlayerEvent has many more, such as
 * Muted, Unmuted and FullscreenEnter.
 */
abstract class PlayerEvent : Event() {
    class Ready : PlayerEvent()
    class Play(val time: Double) : PlayerEvent()
    class Playing(val time: Double) : PlayerEvent()
    class Paused(val time: Double) : PlayerEvent()
    class TimeChanged(val time: Double) : PlayerEvent()
    /**
     * Here from and to are plain seconds; in the Bitmovin Player API they are SeekPosition values
     * that also name the source.
     */
    class Seek(val from: Double, val to: Double) : PlayerEvent()
    class Seeked : PlayerEvent()
    class TimeShift(val position: Double, val target: Double) : PlayerEvent()
    class TimeShifted : PlayerEvent()
    class StallStarted : PlayerEvent()
    class StallEnded : PlayerEvent()
    class RenderFirstFrame : PlayerEvent()
    class PlaybackFinished : PlayerEvent()
    class DroppedVideoFrames(val droppedFrames: Int, val time: Double) : PlayerEvent()
    class VideoPlaybackQualityChanged(val oldVideoQuality: VideoQuality?, val newVideoQuality: VideoQuality) : PlayerEvent()
    class Inactive : PlayerEvent()
    class Destroy : PlayerEvent()
    class Info(val message: String) : PlayerEvent()
    class Warning(val code: PlayerWarningCode, val message: String) : PlayerEvent()
    class Error(override val code: PlayerErrorCode, override val message: String, override val data: Any? = null) :
        PlayerEvent(), ErrorEvent
    class PlaylistTransition(val from: Source, val to: Source) : PlayerEvent()
    class SourceRemoved(val source: Source, val index: Int) : PlayerEvent()
    class AdManifestLoad(val adConfig: AdConfig?, val adBreak: AdBreak?) : PlayerEvent()
    class AdManifestLoaded(val adConfig: AdConfig?, val adBreak: AdBreak?, val downloadTime: Long) : PlayerEvent()
    class AdBreakStarted(val adBreak: AdBreak?) : PlayerEvent()
    class AdBreakFinished(val adBreak: AdBreak?) : PlayerEvent()
    class AdError(val adItem: AdItem?, val code: Int, val message: String?, val adConfig: AdConfig?) : PlayerEvent()
    class AdStarted(val ad: Ad?) : PlayerEvent()
    class AdFinished(val ad: Ad?) : PlayerEvent()
    class AdSkipped(val ad: Ad?) : PlayerEvent()
    class AdClicked(val clickThroughUrl: String?) : PlayerEvent()
    class AdQuartile(val quartile: com.bitmovin.player.api.advertising.AdQuartile) : PlayerEvent()
    class CastStart : PlayerEvent()
    class CastWaitingForDevice : PlayerEvent()
    class CastStarted(val deviceName: String?) : PlayerEvent()
    class CastStopped : PlayerEvent()
}
