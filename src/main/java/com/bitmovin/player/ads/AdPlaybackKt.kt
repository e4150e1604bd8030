/*
 * Helpers for ad playback: reading the current source tag, posting play and pause onto a handler,
 * and moving content past the span an ad replaces.
 */
package com.bitmovin.player.ads

import android.os.Handler
import com.bitmovin.player.api.Player
import com.bitmovin.player.playback.PlaybackService
import com.bitmovin.player.store.PlayerStore
import com.bitmovin.player.time.TimeService

internal fun getAdTag(adSession: AdSession): String {
  return readSourceTag(adSession)
}

/**
 * Posted rather than called directly, so the player call runs later on the handler's thread and
 * not on the caller's.
 */
internal fun playAd(player: Player, handler: Handler) {
  postPlayAd(player, handler)
}

private fun postPauseAd(player: Player, handler: Handler) {
  handler.post { pause(player) }
}

private fun postPlayAd(player: Player, handler: Handler) {
  handler.post { play(player) }
}

internal fun pauseAd(player: Player, handler: Handler) {
  postPauseAd(player, handler)
}

private fun play(player: Player) {
  player.play()
}

private fun pause(player: Player) {
  player.pause()
}

private fun readSourceTag(adSession: AdSession): String {
  // Unlike getAdSourceType this has no empty check, so an empty source list or an out-of-range
  // index throws.
  return adSession.adItem.sources[adSession.currentSourceIndex].tag
}

internal fun applyReplaceContent(adSession: AdSession, store: PlayerStore, timeService: TimeService, playbackService: PlaybackService, onApplied: () -> Unit) {
  val replaceContentDuration = adSession.adItem?.replaceContentDuration
  // A missing, zero or negative replace duration does nothing, and onApplied is not called.
  if (replaceContentDuration == null || replaceContentDuration <= 0.0) return
  if (playbackService.isLive) {
    // Live: shift forward by the duration, capped at 0; e.g. timeShift -30 with 10 gives -20, and
    // with 40 gives 0.
    val newShiftedTime = (timeService.timeShift + replaceContentDuration).coerceAtMost(0.0)
    playbackService.timeShift(newShiftedTime, issuedByUser = false)
  } else {
    // VOD: the target is the ad position resolved against the content duration plus the replace
    // duration. E.g. a position of 60 with 15 gives 75, and the seek happens only if 75 is ahead
    // of the current time, never backwards.
    val newCurrentTime = adSession.getAdPositionAt(timeService.duration) + replaceContentDuration
    val currentTime = store.playbackState.currentTime.value
    if (newCurrentTime > currentTime) {
      playbackService.seek(newCurrentTime, issuedByUser = false)
    }
  }
  onApplied()
}
